/*
 * Exposes an EPUB publication whose package document and navigation are stored as JSON inside an
 * OCFContainer. The constructor only checks the root file path. The package document is read
 * lazily by openPackageDocument on first use and cached in mPackageDocument, and the spine and
 * metadata accessors go through that call, returning an empty or null result when loading failed.
 * Item hrefs are resolved against the package document path and checked again so the resulting
 * paths stay inside the container. Navigation lists are parsed again from the root file on each
 * call through JSONNavigationParser, and rich navigation items are parsed through MetadataParser
 * with a RelativeURIFilter.
 */
package com.talbeza.util.epub;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONフォーマット経由で情報を保持するEPUBPublicationの実装
 */
class EPUBPublicationJSONImpl implements EPUBPublication {

    /**
     * EPUBのコンテンツを含むコンテナ。
     * EPUBコンテンツを含むコンテナを持つクラスを作成する場合は、これを継承する。
     */
    protected OCFContainer mContainer;

    /** rootfileのパス(/始まりの絶対パスではなく、コンテナのルートからの下り階層でのパス) */
    private final URI mPackageDocumentPath;

    /** OEBPSリストファイルid */
    private final String mPackageDocumentId;

    /**
     * 目次の項目
     */
    public static class NavigationItemImpl implements EPUBPublication.NavigationItem {
        /**
         * コンストラクタ
         * @param caption
         * @param uri
         * @param nestLevel
         * @param types
         * @param isHidden
         * @throws NullPointerException  captionがnullの場合
         * @throws IllegalArgumentException  nestLevelが負数の場合
         */
        public NavigationItemImpl(String caption, URI uri, int nestLevel, List<String> types,
                boolean isHidden) {
            // Caption is required and the nest level must be zero or more; uri may be null, in
            // which case getPath also returns null.
            if (caption == null) {
                throw new NullPointerException();
            }
            if (nestLevel < 0) {
                throw new IllegalArgumentException();
            }
            mCaption = caption;
            mUri = uri;
            mNestLevel = nestLevel;
            // Goes through toUnmodifiableList, so later changes to the caller's list do not reach
            // this item and a null list becomes an empty one.
            mTypes = EPUBPublicationJSONImpl.toUnmodifiableList(types);
            mIsHidden = isHidden;
        }
        private final String mCaption;
        private final URI mUri;
        private final int mNestLevel;
        private final List<String> mTypes;
        private final boolean mIsHidden;

        @Override
        public String getCaption() {
            return mCaption;
        }

        /* (非 Javadoc)
         * @see com.talbeza.util.epub.EPUBPublication.NavigationItem#getURI()
         */
        @Override
        public URI getURI() {
            return mUri;
        }

        @Override
        public String getPath() {
            if (mUri == null) {
                return null;
            }
            return mUri.toASCIIString();
        }

        @Override
        public int getNestLevel() {
            return mNestLevel;
        }

        @Override
        public String[] getTypes () {
            // Builds a new array on each call, so callers cannot alter mTypes through the result.
            String[] types = new String[mTypes.size()];
            return mTypes.toArray(types);
        }

        @Override
        public boolean isHidden() {
            return mIsHidden;
        }
    }

    /**
     * 拡張された目次のアイテム
     */
    public static class RichNavigationItemImpl implements EPUBPublication.RichNavigationItem {
        /**
         * コンストラクタ
         * @param title コンテンツのタイトル
         * @param creators コンテンツの作者の名前 (セパレータなし)
         * @param identifier コンテンツの識別子
         * @param thumbnailUri パッケージファイルから見た相対URI
         * @param uri パッケージファイルから見た相対URI
         */
        public RichNavigationItemImpl(String title,
        List<String> creators,
        String identifier,
        URI thumbnailUri,
        URI uri) {
            // Every argument is required and a null one fails with an IllegalArgumentException
            // naming it, so the getters below can call toASCIIString without a null check.
            if (title == null) {
                throw new IllegalArgumentException("title must be non-null");
            }
            mTitle = title;
            if (creators == null) {
                throw new IllegalArgumentException("creators must be non-null");
            }
            mCreators = EPUBPublicationJSONImpl.toUnmodifiableList(creators);
            if (identifier == null) {
                throw new IllegalArgumentException("identifier must be non-null");
            }
            mIdentifier = identifier;
            if (thumbnailUri == null) {
                throw new IllegalArgumentException("thumbnailUri must be non-null");
            }
            mThumbnailUri = thumbnailUri;
            if (uri == null) {
                throw new IllegalArgumentException("uri must be non-null");
            }
            mUri = uri;
        }
        /** コンテンツタイトル */
        private final String mTitle;
        /** コンテンツ作者の名前 */
        private final List<String> mCreators;
        /** コンテンツ識別子 */
        private final String mIdentifier;
        /** サムネイルURI */
        private final URI mThumbnailUri;
        /** コンテンツURI */
        private final URI mUri;

        /**
         * {@inheritDoc}
         */
        @Override
        public String getTitle() {
            return mTitle;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public String[] getCreators() {
            // A fresh array on each call keeps the unmodifiable creator list from being changed by
            // callers.
            String[] creators = new String[mCreators.size()];
            return mCreators.toArray(creators);
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public String getIdentifier() {
            return mIdentifier;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public String getThumbnailPath() {
            return mThumbnailUri.toASCIIString();
        }
        /* (非 Javadoc)
         * @see com.talbeza.util.epub.EPUBPublication.RichNavigationItem#getPath()
         */
        @Override
        public String getPath() {
            return mUri.toASCIIString();
        }
    }

    public static final class NavigationListImpl
    implements EPUBPublication.NavigationList {
        /**
         * Unlike the item classes, heading is not checked and may be null; null item or type lists
         * become empty lists.
         */
        public NavigationListImpl(
        String heading, List<? extends NavigationItem> items,
        List<String> types) {
            mHeading = heading;
            mItems = EPUBPublicationJSONImpl.toUnmodifiableList(items);
            mTypes = EPUBPublicationJSONImpl.toUnmodifiableList(types);
        }
        private final List<String> mTypes;
        private final String mHeading;
        private final List<? extends NavigationItem> mItems;

        @Override
        public String getHeading() {
            return mHeading;
        }

        @Override
        public NavigationItem[] getItems() {
            NavigationItem[] items = new NavigationItem[mItems.size()];
            return mItems.toArray(items);
        }

        @Override
        public String[] getTypes() {
            String[] types = new String[mTypes.size()];
            return mTypes.toArray(types);
        }

    }

    /**
     * OPF マニフェストに記載されたアイテムを表すクラス
     */
    private static class ManifestItemImpl implements ManifestItem {
        private final String mId;
        private final String mPath;
        private final String mHref;
        private final String mMediaType;
        private final Rectangle mContentArea;
        private final OPFPackageDocumentJSON.FileLinkInfo mFileLinkInfo;

        /**
         * コンストラクタ
         * @param id id
         * @param path コンテナのルートからのパス
         * @param href パッケージファイルから見た相対URL
         * @param mediaType mediaType
         * @param contentArea contentArea
         * @param fileLinkInfo fileLinkInfo
         */
        public ManifestItemImpl(String id,
                String path,
                String href,
                String mediaType,
                Rectangle contentArea,
                OPFPackageDocumentJSON.FileLinkInfo fileLinkInfo) {
            // Plain holder filled by getFallbackChain; path may be null when the item's href was
            // malformed or pointed above the container root.
            mId = id;
            mPath = path;
            mHref = href;
            mMediaType = mediaType;
            mContentArea = contentArea;
            mFileLinkInfo = fileLinkInfo;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getId() {
            return mId;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getPath() {
            return mPath;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getHref() {
            return mHref;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getMediaType() {
            return mMediaType;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Rectangle getContentArea() {
            return mContentArea;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getFileLinkInfo() {
            return mFileLinkInfo;
        }
    }

    /**
     * null チェックを行ったうえで、List をコピーして unmodifiable にする。
     * 中身が空のリストであればクラス定数を返すことで、リソースを節約する。
     * @param list コピー元のリスト
     * @return list を コピーしunmodifiable にしたもの、またはクラス定数
     */
    public static <T> List<T> toUnmodifiableList(List<T> list) {
        // Null and empty inputs share the one immutable empty list; otherwise the copy detaches
        // the result from the caller's list, e.g. a list [a, b] that later gains c still yields
        // [a, b] here.
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        } else {
            list = new ArrayList<T>(list);
            return Collections.unmodifiableList(list);
        }
    }

    /**
     * OPFファイルの読み込みを試みたかどうか
     */
    private boolean mPackageDocumentOpened = false;

    /**
     * Stays null until openPackageDocument succeeds, and stays null for good if the first attempt
     * fails, because that method does not try again.
     */
    protected OPFPackageDocumentJSON mPackageDocument;

    /**
     * 相対パスを絶対パス 基準を指定されたbaseUriからにして返す
     */
    private static final class RelativeURIFilter implements URIFilter {
        /** 基準となる絶対パス, コンストラクタで指定 */
        private final URI mBaseUri;

        /**
         * @param baseUri filter()対象の基準となるURI
         */
        public RelativeURIFilter(URI baseUri) {
            // A null base is rejected up front because every later call to filter would otherwise
            // depend on it.
            if (baseUri == null) {
                throw new NullPointerException();
            }
            mBaseUri = baseUri;
        }

        @Override
        public URI filter(String uriString) {
            URI uri;
            try {
                // An unparseable reference is reported as null rather than thrown.
                uri = new URI(uriString);
            } catch (URISyntaxException e) {
                return null;
            }

            String path = uri.getRawPath();
            // A reference with an empty path and no other components means the base document
            // itself, so the base is returned as is instead of going through resolve.
            if (path != null && path.length() == 0
                    && uri.getScheme() == null
                    && uri.getRawAuthority() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null) {
                return mBaseUri;
            }

            // Relative references resolve against the base's directory, e.g. base OEBPS/nav.json
            // with thumb.jpg gives OEBPS/thumb.jpg.
            return mBaseUri.resolve(uri);
        }
    }

    /**
     * Container内のオブジェクトから読み込むタイプのコンストラクタ
     * @param container コンテンツを含むコンテナ
     * @param id OEBPSリストファイルid
     * @param rootFilePath OPFファイルのパス
     *
     * @throws IOException  rootFilePathが不正な場合
     */
    public EPUBPublicationJSONImpl(
    OCFContainer container, String id, String rootFilePath) throws IOException {
        // Nothing is read here; the container and id are only stored for later use by
        // openPackageDocument and getNavigationLists.
        mContainer = container;
        mPackageDocumentId = id;

        try {
            // A malformed or disallowed root path becomes a FileNotFoundException with the
            // URISyntaxException as its cause, e.g. /OEBPS/content.opf is refused for its leading
            // slash.
            mPackageDocumentPath = validatePath(rootFilePath);
        } catch (URISyntaxException e) {
            IOException e2 = new FileNotFoundException();
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * ルートファイルのパスに絶対パスを指定することは許可されていない。
     * @param path
     * @return pathを表すURI
     * @throws URISyntaxException  pathが正しいURIの構文でない場合、または許可されたパスの形式でない場合
     */
    private static URI validatePath(String path) throws URISyntaxException {
        // The URI constructor throws for malformed syntax; the check below adds the layout rules
        // on top.
        URI uri = new URI(path);
        if (!isValidPath(uri)) {
            throw new URISyntaxException(path, "Root file path must be a relative path");
        }
        return uri;
    }

    /**
     * Returns the decoded path, or null for a null or disallowed URI, so callers can pass a failed
     * resolution straight through.
     */
    private static String toValidPathString(URI pathUri) {
        if (!isValidPath(pathUri)) {
            return null;
        }
        return pathUri.getPath();
    }

    private static boolean isValidPath(URI uri) {
        // スキーマ・authorityを持たず、/で始まらず、query・fragmentを含まず、
        // コンテナのルートより上の階層を指さない相対パスのみ許可する
        return isRelativeURI(uri)
                && uri.getRawQuery() == null && uri.getRawFragment() == null
                && !containsParentSegment(uri);
    }

    private static boolean containsParentSegment(URI uri) {
        // Normalizing first removes .. segments that stay inside the tree, so a/../b passes as b
        // while ../b keeps its .. and is refused.
        String path = uri.normalize().getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses URIs with a scheme or an authority, opaque URIs whose raw path is null, and paths
     * that begin at the root.
     */
    private static boolean isRelativeURI(URI uri) {
        return uri != null
                && !uri.isAbsolute()
                && uri.getRawAuthority() == null
                && uri.getRawPath() != null
                && !uri.getRawPath().startsWith("/");
    }

    /**
     * Inner rather than static so the fallback methods can reach the enclosing mPackageDocument;
     * instances are created only by getSpineList, after the package document has loaded.
     */
    protected class SpineItemRefImpl implements SpineItemRef {
        public SpineItemRefImpl(String id, String href, String mediaType,
                SpreadLayoutSpec spreadLayout, int cfiIndex,
                String idref, boolean isLinear) {
            mId = id;
            mHref = href;
            mMediaType = mediaType;
            mSpreadLayoutSpec = spreadLayout;
            mCFIIndex = cfiIndex;
            mIdref = idref;
            mIsLinear = isLinear;
        }

        private final String mId;
        private final String mHref;
        private final String mMediaType;
        private final SpreadLayoutSpec mSpreadLayoutSpec;
        private final int mCFIIndex;
        private final String mIdref;
        private final boolean mIsLinear;

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getHref() {
            return mHref;
        }

        @Override
        public String getMediaType() {
            return mMediaType;
        }

        @Override
        public SpreadLayoutSpec getSpreadLayoutSpec() {
            return mSpreadLayoutSpec;
        }

        @Override
        public int getCFIIndex() {
            return mCFIIndex;
        }

        @Override
        public ManifestItem[] getFallbackChain() {
            // Builds a new chain on each call through the enclosing getFallbackChain, keyed by the
            // manifest idref rather than the itemref id.
            return EPUBPublicationJSONImpl.this.getFallbackChain(mIdref);
        }

        @Override
        public boolean hasCircularFallbackChain() {
            return mPackageDocument.hasCircularFallbackChain(mIdref);
        }

        @Override
        public boolean isLinear() {
            return mIsLinear;
        }
    }

    /**
     * アイテムのhrefをパッケージファイルのパスを基準に解決したURIを返す
     * @param opfItem アイテム
     * @return 解決したURI。hrefが不正な場合はnull
     */
    private URI getItemFullPathURI(OPFPackageDocumentJSON.OPFItem opfItem) {

        URI itemFilePath;
        try {
            itemFilePath = new URI(opfItem.getHref());
        } catch (URISyntaxException e) {
            // href に不正文字が含まれていた場合nullにしておく.
            return null;
        }
        // E.g. package path OEBPS/content.opf with href text/ch1.html resolves to
        // OEBPS/text/ch1.html; the result is not yet checked against the container root.
        return mPackageDocumentPath.resolve(itemFilePath);
    }

    /**
     * アイテムのコンテナのルートからのパスを取得する。
     * @param opfItem アイテム
     *
     * @return 指されたコンテンツのパス。有効なパスでなければnullを返却する
     */
    private String getItemFullPath(OPFPackageDocumentJSON.OPFItem opfItem) {
        // Applies the container-root check to the resolved URI, so an href that still has a ..
        // segment after resolution yields null.
        URI uri = getItemFullPathURI(opfItem);
        return toValidPathString(uri);
    }

    /**
     * rootファイル名の取得
     * @return rootファイル
     */
    protected String getRootName() {
        // In getNavigationLists this value is the key of the top-level JSON object read from the
        // root file, and openPackageDocument passes it to OPFPackageDocumentJSON.
        return mPackageDocumentId;
    }

    protected InputStream openOEBPSRootFile() throws IOException {
        // Uses the decoded path of the validated root file URI, relative to the container root.
        return mContainer.openContent(mPackageDocumentPath.getPath());
    }

    /**
     * OPFファイルを読み込む。既に読み込んでいたら何もしない。
     * @return 読み出し出来た場合はtrue
     */
    protected boolean openPackageDocument() {

        // すでに読み込んでいたら何もしない
        if (mPackageDocumentOpened) {
            return mPackageDocument != null;
        }
        // The flag is set before reading so a failed load is not retried; later calls only report
        // whether mPackageDocument was set.
        mPackageDocumentOpened = true;

        try {
            InputStream opfInputStream = openOEBPSRootFile();
            if (opfInputStream != null) {
                String rootName = getRootName();
                // A null stream leaves mPackageDocument null, which counts as a failure in the
                // same way as an IOException.
                mPackageDocument = new OPFPackageDocumentJSON(opfInputStream, rootName);
            }
        }
        catch (IOException e) {
            // Failures are only printed; callers learn of them through the false return value.
            e.printStackTrace();
        }
        return mPackageDocument != null;
    }

    @Override
    public SpineItemRef[] getSpineList() {
        if (!openPackageDocument()) {
            // OPFが開けない
            return new SpineItemRef[0];
        }

        // One SpineItemRefImpl per itemref, in spine order, each describing the manifest item
        // picked by fallback resolution.
        List<OPFPackageDocumentJSON.OPFItemRef> list
                = mPackageDocument.getSpaineDefault();
        SpineItemRef[] result = new SpineItemRef[list.size()];
        int i = 0;
        for (OPFPackageDocumentJSON.OPFItemRef ref : list) {
            OPFPackageDocumentJSON.OPFItem item = mPackageDocument.getFallbackItem(ref);
            String id = ref.getId();
            String idref = ref.getIdref();
            // May be null when the chosen item's href is malformed or points above the container
            // root.
            String path = getItemFullPath(item);
            String mediaType = item.getMediaType();
            SpreadLayoutSpec spreadLayout = ref.getSpreadLayoutSpec();
            boolean isLinear = ref.getIsLinear();

            // CFI indexes start at 2 and rise by 2, e.g. spine positions 0, 1 and 2 get 2, 4 and
            // 6.
            result[i] = new SpineItemRefImpl(id, path, mediaType,
                    spreadLayout, (i + 1) * 2, idref, isLinear);
            i++;
        }
        return result;
    }

    /**
     * 開始spineのインデクスを取得
     * @return 開始ページ（チャプタ）のインデクス
     */
    @Override
    public int getStartSpineIndex() {
        if (!openPackageDocument()) {
            // Falls back to the first spine entry when the package document cannot be loaded.
            return 0;
        }
        List<OPFPackageDocumentJSON.OPFItemRef> list
                = mPackageDocument.getSpaineDefault();
        return OPFPackageDocumentJSON.getStartSpineIndex(list);
    }

    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        if (!openPackageDocument()) {
            // OPFが開けない
            return null;
        }
        return mPackageDocument.getPageProgressionDirection();
    }

    @Override
    public String getDefaultTitle() {
        if (!openPackageDocument()) {
            // OPFが開けない
            return null;
        }
        return mPackageDocument.getDefalutTitle();
    }

    @Override
    public String[] getCreators() {
        if (!openPackageDocument()) {
            // OPFが開けない
            return new String[0];
        }
        return mPackageDocument.getCreators();
    }

    @Override
    public Date getDefaultDate() {
        if (!openPackageDocument()) {
            return null;
        }
        return mPackageDocument.getDefaultDate();
    }

    @Override
    public String[] getLanguages() {
        // Languages are not taken from the package document; the result is always empty.
        return new String[0];
    }

    @Override
    public NavPoint[] getNavPoints() {
        return null;
    }

    @Override
    public EPUBPublication.NavigationList[] getNavigationLists() {
        // Reads the root file again on each call, independently of the cached mPackageDocument.
        BufferedReader bufferedReader = null;
        List<? extends EPUBPublication.NavigationList> navLists = null;
        try {
            InputStream inputStream = openOEBPSRootFile();
            if (inputStream == null) {
                return null;
            }
            String rootName = getRootName();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // Only the first line is read and parsed, so the whole JSON object must sit on that
            // one line.
            String line = bufferedReader.readLine();
            JSONObject json = new JSONObject(line);
            inputStream.close();
            bufferedReader.close();
            // The publication's object is looked up under the getRootName key, and its nav-lists
            // array is handed to a new parser on each call.
            JSONObject jsonConfiguration = json.getJSONObject(rootName);
            JSONArray jsonNavLists = jsonConfiguration.getJSONArray(JSONNavigationParser.NAV_KEY_NAME);
            JSONNavigationParser parser = new JSONNavigationParser();
            navLists = parser.parse(jsonNavLists);
        } catch (IOException e) {
            // IO and JSON failures are printed and yield null, the same as a missing stream.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closes the reader in case an exception skipped the close above; closing an already
            // closed BufferedReader has no effect.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
        if (navLists == null) {
            return null;
        }

        NavigationList[] listArray = new NavigationList[navLists.size()];
        navLists.toArray(listArray);
        return listArray;
    }

    @Override
    public NavigationList getNavigationList(String type) {
        // Each call parses all navigation lists again from the root file.
        NavigationList[] navLists = getNavigationLists();
        if (navLists == null) {
            return null;
        }

        // Returns the first list, in stored order, having a type exactly equal to the argument, or
        // null if none has one.
        for (NavigationList navList : navLists) {
            for (String listType : navList.getTypes()) {
                if(listType.contentEquals(type)) {
                    return navList;
                }
            }
        }

        return null;
    }

    @Override
    public String getNavigationDocumentPath() {
        // 常にnullを返す
        return null;
    }

    public OPFPackageDocumentJSON.FileLinkInfo getFileLinkInfo() {
        return null;
    }

    @Override
    public String getEBPAJGuide() {
        return null;
    }

    @Override
    public String getEBPAJGuideVersion() {
        return null;
    }

    @Override
    public String getRichNavigationDocumentPath() {
        // Resolved against the package document path and then checked, so a rich navigation
        // document outside the container gives null.
        URI richNavDocUri = getRichNavigationDocumentURI();
        return toValidPathString(richNavDocUri);
    }

    /**
     * 拡張された目次ドキュメントのURIを返す。
     * 拡張された目次の開き方の詳細は {@link #getRichNavigationItems()} を参照のこと。
     *
     * @return コンテナのルートから見た拡張された目次へのURI。
     * もし拡張された目次がなければ null。
     */
    private URI getRichNavigationDocumentURI() {
        // OPFが開けない
        if (!openPackageDocument()) { return null; }
        // Null when the package document names no rich navigation document.
        OPFPackageDocumentJSON.OPFItem item = mPackageDocument.getRichNavigationDocumentItem();
        // 添付されたドキュメントがない
        if (item == null) { return null; }
        return getItemFullPathURI(item);
    }

    @Override
    public RichNavigationItem[] getRichNavigationItems() {
        // A non-null path here means getRichNavigationDocumentURI also returns non-null, which the
        // RelativeURIFilter constructor requires.
        String richNavDocPath = getRichNavigationDocumentPath();
        if (richNavDocPath == null) { return null; }

        InputStream is = null;
        List<RichNavigationItem> richNavItems = null;
        try {
            is = mContainer.openContent(richNavDocPath);
            if (is != null) {
                // Relative references that the parser passes through this filter resolve against
                // the rich navigation document's own location, not the package file.
                URIFilter uriFilter = new RelativeURIFilter(getRichNavigationDocumentURI());
                MetadataParser parser = new MetadataParser(uriFilter);
                richNavItems = parser.parse(is);
            }
        } catch (IOException e) {
            // 各種exceptionを握りつぶし、nullを返す
        } catch (JSONException e) {
            // 各種exceptionを握りつぶし、nullを返す
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
        // An empty parse result is reported as null, the same as an absent document or a read
        // failure.
        if (richNavItems == null || richNavItems.size() == 0) {
            return null;
        }
        RichNavigationItem[] itemArray = new RichNavigationItem[richNavItems.size()];
        richNavItems.toArray(itemArray);
        return itemArray;
    }

    public ManifestItem[] getFallbackChain(String idref) {
        if (!openPackageDocument()) {
            // OPFが開けない
            return new ManifestItem[0];
        }

        // Walks the fallback chain starting at idref, wrapping each manifest item with its path
        // from the container root.
        Iterator<OPFPackageDocumentJSON.OPFItem> iterator
                = mPackageDocument.getFallbackChain(idref);
        List<ManifestItem> items = new ArrayList<ManifestItem>();
        while (iterator.hasNext()) {
            OPFPackageDocumentJSON.OPFItem item = iterator.next();

            String id = item.getId();
            String path = getItemFullPath(item);
            String href = item.getHref();
            String mediaType = item.getMediaType();
            Rectangle contentArea = item.getContentArea();
            OPFPackageDocumentJSON.FileLinkInfo fileLinkInfo = item.getFileLinkInfo();

            ManifestItemImpl manifestItem = new ManifestItemImpl(
                    id, path, href, mediaType, contentArea, fileLinkInfo);
            items.add(manifestItem);
        }
        return items.toArray(new ManifestItem[items.size()]);
    }

    /**
     * パッケージファイル(rootfile)のパスを返す。
     *
     * @return コンテナのルートから見たパッケージファイルのパス
     */
    @Override
    public String getPath() {
        // Returns the string form of the validated relative URI, so percent escapes stay as they
        // were given.
        return mPackageDocumentPath.toString();
    }

    /**
     * パッケージファイルから指定されたプロパティの値を取得する。
     * @param property 検索するproperty
     * @return 該当する値のリスト
     */
    @Override
    public List<String> getAccessMetaProperties(String property) {
        // Returns a new empty modifiable list when the package document cannot be loaded.
        if (!openPackageDocument()) {
            // OPFが開けない
            return new ArrayList<String>();
        }
        return mPackageDocument.getAccessMetaProperties(property);
    }
}
