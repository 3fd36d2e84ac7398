/*
 * Presents an EPUB publication stored in an OCF container, reading its OPF package document lazily
 * the first time a spine, metadata or navigation query needs it. The constructor only checks that
 * the root file path is a relative URI. Every query then goes through openPackageDocument, which
 * parses once and caches success or failure. The NCX, the navigation document and the rich
 * navigation document are found through manifest items whose hrefs are resolved against the
 * package document path. Each is opened from the container and parsed with a RelativeURIFilter
 * based on that file's own path, so links inside it become container paths. Open and parse
 * failures are swallowed and surface as empty arrays or null.
 */
package com.talbeza.util.epub;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds lazy state (mPackageDocument, mPackageDocumentOpened, mNCX, mNCXFilePath) that the first
 * queries fill in; the inner SpineItemRefImpl reads mPackageDocument through the enclosing
 * instance.
 */
class EPUBPublicationImpl implements EPUBPublication {

    /**
     * 対象EPUB出版物に対するOCF Container
     */
    protected OCFContainer mContainer = null;

    /**
     * package ファイル
     */
    protected OPFPackageDocument mPackageDocument = null;

    /**
     * package ファイルをオープンを試みたかを示すフラグ。
     * 遅延してパッケージファイルのオープンを行う (遅延オープン)
     */
    private boolean mPackageDocumentOpened = false;

    /**
     * package ファイルのパス。
     */
    private final URI mPackageDocumentPath;

    /**
     * Parsed NCX, or null until openNCX succeeds; because openNCX only skips work when this is
     * non-null, a failed NCX load is attempted again on every later call, unlike the package
     * document, which has its own opened flag.
     */
    protected NCX mNCX = null;

    /**
     * NCX ファイルの file path。ベースURIとしても利用される。
     * NCX ファイルの path が解決できなかった場合は null になる。
     */
    private URI mNCXFilePath = null;

    /**
     * Immutable entry of a navigation list; the types list is copied on construction, so later
     * changes by the caller are not seen.
     */
    public static class NavigationItemImpl implements NavigationItem {

        private final String mCaption;
        private final URI mUri;
        private final int mNestLevel;
        private final List<String> mTypes;
        private final boolean mIsHidden;

        /**
         * Caption is required and the nest level must be zero or more; the URI may be null and a
         * null types list becomes an empty one.
         */
        public NavigationItemImpl(String caption, URI uri, int nestLevel, List<String> types, boolean isHidden) {
            if (caption == null) {
                throw new NullPointerException();
            }
            if (nestLevel < 0) {
                throw new IllegalArgumentException();
            }

            mCaption = caption;
            mUri = uri;
            mNestLevel = nestLevel;
            mTypes = toUnmodifiableList(types);
            mIsHidden = isHidden;
        }

        @Override
        public String getCaption() {
            return mCaption;
        }

        @Override
        public URI getURI() {
            return mUri;
        }

        @Override
        public String getPath() {
            // Returns null when there is no URI; otherwise returns the ASCII form, in which
            // non-ASCII characters are percent-encoded.
            if (mUri == null) {
                return null;
            } else {
                return mUri.toASCIIString();
            }
        }

        @Override
        public int getNestLevel() {
            return mNestLevel;
        }

        @Override
        public String[] getTypes() {
            // Builds a fresh array on each call, so callers cannot alter the internal list through
            // it.
            String[] types = new String[mTypes.size()];
            return mTypes.toArray(types);
        }

        @Override
        public boolean isHidden() {
            return mIsHidden;
        }

    }

    /**
     * Immutable rich navigation entry; all five arguments must be non-null, and a null one throws
     * IllegalArgumentException naming the argument.
     */
    public static class RichNavigationItemImpl implements RichNavigationItem {

        private final String mTitle;
        private final List<String> mCreators;
        private final String mIdentifier;
        private final URI mThumbnailUri;
        private final URI mUri;

        public RichNavigationItemImpl(String title, List<String> creators, String identifier, URI thumbnailUri, URI uri) {
            if (title == null) {
                throw new IllegalArgumentException("title must be non-null");
            } else {
                mTitle = title;
            }

            if (creators == null) {
                throw new IllegalArgumentException("creators must be non-null");
            } else {
                // An empty creators list is accepted and stored as the shared empty list.
                mCreators = EPUBPublicationImpl.toUnmodifiableList(creators);
            }

            if (identifier == null) {
                throw new IllegalArgumentException("identifier must be non-null");
            } else {
                mIdentifier = identifier;
            }

            if (thumbnailUri == null) {
                throw new IllegalArgumentException("thumbnailUri must be non-null");
            } else {
                mThumbnailUri = thumbnailUri;
            }

            if (uri == null) {
                throw new IllegalArgumentException("uri must be non-null");
            } else {
                mUri = uri;
            }
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String[] getCreators() {
            String[] creators = new String[mCreators.size()];
            return mCreators.toArray(creators);
        }

        @Override
        public String getIdentifier() {
            return mIdentifier;
        }

        @Override
        public String getThumbnailPath() {
            // Thumbnail and target paths are returned in ASCII form, with non-ASCII characters
            // percent-encoded.
            return mThumbnailUri.toASCIIString();
        }

        @Override
        public String getPath() {
            return mUri.toASCIIString();
        }

    }

    /**
     * Keeps the path string exactly as given, while the superclass receives a URI built from it
     * with URI.create, which throws IllegalArgumentException if the string is not valid URI
     * syntax.
     */
    protected static class NavPointImpl extends NavigationItemImpl implements NavPoint {

        private final String mPath;
        private final String mDefaultLabel;
        private final int mPlayOrder;

        public NavPointImpl(String path, String defaultLabel, int playOrder) {
            // Like an NCX nav point: no types, never hidden.
            super(defaultLabel, path == null ? null : URI.create(path), 0, null, false);
            mPath = path;
            mDefaultLabel = defaultLabel;
            mPlayOrder = playOrder;
        }

        @Override
        public int getPlayOrder() {
            return mPlayOrder;
        }

        /**
         * Overrides the superclass so the raw path string comes back unchanged rather than the
         * URI's ASCII form; for a path containing non-ASCII characters, the two results differ.
         */
        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public String getDefaultLabel() {
            return mDefaultLabel;
        }

    }

    /**
     * Heading may be null; items and types are copied into unmodifiable lists, with null becoming
     * empty.
     */
    public static final class NavigationListImpl implements NavigationList {

        private final String mHeading;
        private final List<? extends NavigationItem> mItems;
        private final List<String> mTypes;

        public NavigationListImpl (String heading, List<? extends NavigationItem> items, List<String> types) {
            mHeading = heading;
            mItems = toUnmodifiableList(items);
            mTypes = toUnmodifiableList(types);
        }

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
     * Plain holder in which path is the href resolved against the package document path and href
     * is the manifest value as written; content area and file link info are null for every
     * instance.
     */
    private static class ManifestItemImpl implements ManifestItem {
        private final String mId;
        private final String mPath;
        private final String mHref;
        private final String mMediaType;

        public ManifestItemImpl(String id, String path, String href, String mediaType) {
            mId = id;
            mPath = path;
            mHref = href;
            mMediaType = mediaType;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getPath() {
            return mPath;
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
        public Rectangle getContentArea() {
            return null;
        }

        @Override
        public Object getFileLinkInfo() {
            return null;
        }
    }

    /**
     * A null or empty input yields the shared empty list; anything else is first copied into a new
     * ArrayList and then wrapped, so the result does not follow later changes to the argument.
     */
    public static <T> List<T> toUnmodifiableList(List<T> list) {
        return (list == null || list.isEmpty()) ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    /**
     * Represents a resolver for {@link URI} as string, which is constructed based on provided base URI.
     */
    private static final class RelativeURIFilter implements URIFilter {

        private final URI mBaseUri;

        /**
         * Constructs a {@link URI} based resolver for provided base URI.
         *
         * @param baseUri base URI, which is to be used for resolver.
         * @throws NullPointerException if provided base URI is {@code null}
         */
        public RelativeURIFilter(URI baseUri) {
            if (baseUri == null) {
                throw new NullPointerException();
            }
            mBaseUri = baseUri;
        }

        /**
         * Filters/Resolves the specified absolute/relative URI as {@link URI}.
         *
         * @param uriString absolute/relative URI as string.
         * @return filtered absolute URI as {@link URI}. On error, return {@code null}
         * @see URIFilter
         */
        @Override
        public URI filter(String uriString) {
            URI uri;
            try {
                uri = new URI(uriString);
            } catch (URISyntaxException e) {
                // Error, can't be filtered.
                return null;
            }

            // An empty reference with no scheme, authority, query or fragment stands for the base
            // document itself, so it returns the base directly instead of passing through resolve.
            String path = uri.getRawPath();
            if (path != null &&
                    path.length() == 0 &&
                    uri.getScheme() == null &&
                    uri.getRawAuthority() == null &&
                    uri.getRawQuery() == null &&
                    uri.getRawFragment() == null) {
                // same-document reference, should be interpreted as the same URI as the base URI.
                return mBaseUri;
            }

            // Resolves against the file being parsed; with base OEBPS/toc.ncx, "text/ch1.xhtml"
            // becomes OEBPS/text/ch1.xhtml and "#p1" becomes OEBPS/toc.ncx#p1.
            return mBaseUri.resolve(uri);
        }
    }

    /**
     * Creates a new EPUB publication packaged in provided OCF container, with the root file as package
     * document path.
     *
     * @param container container which has content file of EPUB publication
     * @param rootFilePath package document path
     * @throws IOException if the package document path is invalid as relative file path.
     */
    public EPUBPublicationImpl(OCFContainer container, String rootFilePath) throws IOException {
        // The container is stored as given; only the path is checked, and nothing is read from the
        // container until a query runs.
        mContainer = container;

        try {
            mPackageDocumentPath = validatePath(rootFilePath);
        } catch (URISyntaxException e) {
            // Both malformed syntax and a non-relative path end here, reported as
            // FileNotFoundException with the URISyntaxException as the cause.
            IOException ioException = new FileNotFoundException();
            ioException.initCause(e);
            throw ioException;
        }
    }

    /**
    * Validates path string, constructs {@link URI} for the path.
    *
    * @param path string to be used for construct path.
    * @return valid {@link URI} for to be path.
    * @throws URISyntaxException when the path is invalid to discover.
    */
    private static URI validatePath(String path) throws URISyntaxException {
        URI uri = new URI(path);
        if (!isValidPath(uri)) {
            throw new URISyntaxException(path, "Root file path must be a relative path");
        }
        return uri;
    }

    /**
     * Returns null for a null or invalid URI; otherwise returns the decoded path, so "a%20b.xhtml"
     * becomes "a b.xhtml".
     */
    private static String toValidPathString(URI pathUri) {
        if (!isValidPath(pathUri)) {
            return null;
        }

        return pathUri.getPath();
    }

    /**
     * Adds to isRelativeURI the condition that there is no query and no fragment, so the URI names
     * a plain file in the container.
     */
    private static boolean isValidPath(URI uri) {
        return isRelativeURI(uri) &&
                uri.getRawQuery() == null &&
                uri.getRawFragment() == null;
    }

    /**
     * Is false for null, for any URI with a scheme (opaque ones included), for any with an
     * authority, and for paths starting with "/"; a fragment-only reference such as "#x" has an
     * empty path and counts as relative here.
     */
    private static boolean isRelativeURI(URI uri) {
        return uri != null &&
                !uri.isAbsolute() &&
                uri.getRawAuthority() == null &&
                uri.getRawPath() != null &&
                !uri.getRawPath().startsWith("/");
    }

    /**
     * A non-static inner class, because the fallback queries read the enclosing publication's
     * package document by idref at call time.
     */
    protected class SpineItemRefImpl implements SpineItemRef {

        private final String mId;
        private final String mHref;
        private final String mMediaType;
        private final SpreadLayoutSpec mSpreadLayoutSpec;
        private final int mCFIIndex;
        private final String mIdref;
        private final boolean mIsLinear;

        public SpineItemRefImpl(String id, String href, String mediaType, SpreadLayoutSpec spreadLayout, int cfiIndex, String idref, boolean isLinear) {
            mId = id;
            mHref = href;
            mMediaType = mediaType;
            mSpreadLayoutSpec = spreadLayout;
            mCFIIndex = cfiIndex;
            mIdref = idref;
            mIsLinear = isLinear;

        }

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
            // Recomputes the chain on each call rather than storing it.
            return EPUBPublicationImpl.this.getFallbackChain(mIdref);
        }

        @Override
        public boolean hasCircularFallbackChain() {
            // Reads mPackageDocument directly; these objects are only created by getSpineList
            // after the package document has been opened.
            return mPackageDocument.hasCircularFallbackChain(mIdref);
        }

        @Override
        public boolean isLinear() {
            return mIsLinear;
        }

    }

    /**
     * Resolves the manifest href against the package document path, so "text/ch1.xhtml" in
     * OEBPS/content.opf gives OEBPS/text/ch1.xhtml; returns null for malformed href syntax, and
     * the result is not checked for relativity.
     */
    private URI getItemFullPathURI(OPFPackageDocument.OPFItem item) {
        URI itemFilePath;
        try {
            itemFilePath = new URI(item.getHref());
        } catch (URISyntaxException e) {
            return null;
        }

        return mPackageDocumentPath.resolve(itemFilePath);
    }

    /**
     * Returns null when the href is malformed or resolves to something that is not a plain
     * relative path, such as an absolute remote URL.
     */
    private String getItemFullPath(OPFPackageDocument.OPFItem item) {
        URI uri = getItemFullPathURI(item);
        return toValidPathString(uri);
    }

    protected InputStream openOEBPSRootFile() throws IOException {
        // Uses the decoded path of the validated root file URI as the container entry name.
        return mContainer.openContent(mPackageDocumentPath.getPath());
    }

    /**
     * The flag is set before the attempt, so a failed open is not retried and later calls just
     * report whether a document was obtained.
     */
    protected boolean openPackageDocument () {
        if (mPackageDocumentOpened) {
            return mPackageDocument != null;
        }

        mPackageDocumentOpened = true;

        try {
            InputStream opfInputStream = openOEBPSRootFile();
            if (opfInputStream != null) {
                // A null stream from the container leaves mPackageDocument null, so the method
                // returns false.
                mPackageDocument = new OPFPackageDocument(opfInputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mPackageDocument != null;
    }

    /**
     * Follows a fixed chain of package document, TOC reference, manifest item, resolved path, open
     * and parse; any failing step returns early with mNCX still null.
     */
    protected void openNCX () {
        if (mNCX != null) {
            // すでにオープンされている
            return;
        }

        if (!openPackageDocument()) {
            // OPF ファイルをオープンすることすらできなかった
            return;
        }

        OPFPackageDocument.OPFItemRef ref = mPackageDocument.getTOC();
        if (ref == null) {
            // TOC プロパティが設定されていない。
            return;
        }

        OPFPackageDocument.OPFItem ncxItem = mPackageDocument.getItem(ref);
        if (ncxItem == null) {
            // TOC プロパティからはアイテムが参照されているが、
            // マニフェストには該当するエントリが存在しない
            return;
        }

        // The resolved path is stored before validation, so an invalid value can stay in the field
        // even though no NCX is loaded.
        mNCXFilePath = getItemFullPathURI(ncxItem);
        if (!isValidPath(mNCXFilePath)) {
            // NCX ファイルの path が不正
            return;
        }

        InputStream input = null;

        try {
            input = mContainer.openContent(mNCXFilePath.getPath());
            if (input != null) {
                // The NCX path is the base, so a src relative to the NCX file resolves to a
                // container path.
                URIFilter uriFilter = new RelativeURIFilter(mNCXFilePath);
                NCXParser parser = new NCXParser(uriFilter);
                mNCX = parser.parse(new InputSource(input));
            }
        } catch (IOException e) {
            // NCX ファイルが開けなかった
        } catch (SAXException e) {
            // SAX 解析に失敗した
        } finally {
            // The stream is closed whether or not parsing succeeded, and errors from close are
            // ignored.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                // 無視
            }
        }
    }

    @Override
    public SpineItemRef[] getSpineList() {
        // Returns an empty array, not null, when the package document is unavailable.
        if (!openPackageDocument()) {
            return new SpineItemRef[0];
        }

        List<OPFPackageDocument.OPFItemRef> list = mPackageDocument.getSpaineDefault();
        SpineItemRef[] result = new SpineItemRef[list.size()];

        int i = 0;
        for (OPFPackageDocument.OPFItemRef ref : list) {
            // Path and media type come from the item that getFallbackItem picks for the ref, while
            // the idref is kept so the fallback chain can be queried later.
            OPFPackageDocument.OPFItem item = mPackageDocument.getFallbackItem(ref);
            String id = ref.getId();
            String idref = ref.getIdref();
            String path = getItemFullPath(item);
            String mediaType = item.getMediaType();
            SpreadLayoutSpec spreadLayout = ref.getSpreadLayoutSpec();
            boolean isLinear = ref.getIsLinear();

            // CFIIndex は 2, 4, 6, ... と偶数で振る
            result[i] = new SpineItemRefImpl(id, path, mediaType, spreadLayout, (i + 1) * 2, idref, isLinear);
            i++;
        }

        return result;
    }

    @Override
    public int getStartSpineIndex() {
        if (!openPackageDocument()) {
            return 0;
        }

        // The start index is worked out from the same default spine list that getSpineList uses;
        // it is 0 when the package document is unavailable.
        List<OPFPackageDocument.OPFItemRef> list = mPackageDocument.getSpaineDefault();
        return OPFPackageDocument.getStartSpineIndex(list);
    }

    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        // This and the metadata getters below return null, or an empty array for array results,
        // when the package document cannot be opened.
        if (!openPackageDocument()) {
            return null;
        }
        return mPackageDocument.getPageProgressionDirection();
    }

    @Override
    public String getDefaultTitle() {
        if (!openPackageDocument()) {
            return null;
        }
        return mPackageDocument.getDefalutTitle();
    }

    @Override
    public String[] getCreators() {
        if (!openPackageDocument()) {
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
        if (!openPackageDocument()) {
            return new String[0];
        }
        return mPackageDocument.getLanguages();
    }

    @Override
    public String getEBPAJGuide() {
        if (!openPackageDocument()) {
            return null;
        }
        return mPackageDocument.getEBPAJGuide();
    }

    @Override
    public String getEBPAJGuideVersion() {
        if (!openPackageDocument()) {
            return null;
        }
        return mPackageDocument.getEBPAJGuideVersion();
    }

    @Override
    public NavPoint[] getNavPoints() {
        // Gives an empty array when no NCX could be loaded.
        openNCX();
        if (mNCX == null) {
            return new NavPoint[0];
        }
        NavPoint[] ncxNavPoints = mNCX.getSortedNavPoints();
        NavPoint[] navPoints = new NavPoint[ncxNavPoints.length];
        // Copies the sorted array so the caller cannot reorder or replace the NCX's entries; the
        // elements themselves are shared.
        System.arraycopy(ncxNavPoints, 0, navPoints, 0, ncxNavPoints.length);
        return navPoints;
    }

    @Override
    public String getNavigationDocumentPath() {
        // Returns null when there is no navigation document item or its resolved path is not a
        // plain relative path.
        URI navDocUri = getNavigationDocumentURI();
        return toValidPathString(navDocUri);
    }

    /**
     * Returns the resolved URI without checking it, unlike getNavigationDocumentPath.
     */
    public URI getNavigationDocumentURI() {
        if (!openPackageDocument()) {
            return null;
        }

        OPFPackageDocument.OPFItem navItem = mPackageDocument.getNavigationDocumentItem();
        if (navItem == null) {
            return null;
        }

        return getItemFullPathURI(navItem);
    }

    /**
     * Returns null rather than an empty array when the document is missing, cannot be read or
     * fails to parse; an empty array means it parsed but held no lists.
     */
    @Override
    public NavigationList[] getNavigationLists() {
        List<? extends NavigationList> navLists = null;
        URI navDocUri = getNavigationDocumentURI();
        InputStream is = null;
        try {
            String navDocPath = toValidPathString(navDocUri);
            if (navDocPath != null) {
                is = mContainer.openContent(navDocPath);
            }
            if (is != null) {
                NavigationDocumentParser parser = new NavigationDocumentParser();
                // The navigation document URI is the base, so hrefs in it resolve relative to that
                // file.
                URIFilter uriFilter = new RelativeURIFilter(navDocUri);
                navLists = parser.parse(uriFilter, new InputSource(is));
            }
        } catch (IOException e) {
            // Cannot open navigation document.
        } catch (SAXException e) {
            // Cannot parse navigation document.
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // Ignore exceptions.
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
        // Reparses the navigation document on every call and returns the first list, in document
        // order, that has a type exactly equal to the argument.
        NavigationList[] navLists = getNavigationLists();
        if (navLists == null) {
            return null;
        }

        for (NavigationList navList : navLists) {
            for (String listType : navList.getTypes()) {
                if (listType.contentEquals(type)) {
                    return navList;
                }
            }
        }

        return null;
    }

    @Override
    public String getRichNavigationDocumentPath() {
        URI richNavDocUri = getRichNavigationDocumentURI();
        return toValidPathString(richNavDocUri);
    }

    private URI getRichNavigationDocumentURI() {
        if (!openPackageDocument()) {
            return null;
        }

        OPFPackageDocument.OPFItem richNavItem = this.mPackageDocument.getRichNavigationDocumentItem();
        if (richNavItem == null) {
            return null;
        }

        return getItemFullPathURI(richNavItem);
    }

    @Override
    public RichNavigationItem[] getRichNavigationItems() {
        // Returns null for a missing document, an open or JSON failure, and also for a document
        // with no items, so callers never receive an empty array.
        String richNavDocPath = getRichNavigationDocumentPath();
        if (richNavDocPath == null) {
            return null;
        }

        List<RichNavigationItem> richNavItems = null;
        InputStream is = null;

        try {
            is = mContainer.openContent(richNavDocPath);
            if (is != null) {
                // The URI is looked up a second time; this is cheap because the package document
                // is already cached by then.
                URIFilter uriFilter = new RelativeURIFilter(getRichNavigationDocumentURI());
                MetadataParser parser = new MetadataParser(uriFilter);
                richNavItems = parser.parse(is);
            }
        } catch (IOException e) {
            // Cannot open navigation document.
        } catch (JSONException e) {
            // Cannot parse navigation document.
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // Ignore exceptions
            }
        }

        if (richNavItems == null || richNavItems.size() == 0) {
            return null;
        }

        RichNavigationItem[] itemArray = new RichNavigationItem[richNavItems.size()];
        richNavItems.toArray(itemArray);
        return itemArray;
    }

    /**
     * Walks the package document's fallback iterator for the idref and turns each item into a
     * ManifestItemImpl with its resolved path and raw href; returns an empty array if the package
     * document is unavailable.
     */
    public ManifestItem[] getFallbackChain(String idref) {
        if (!openPackageDocument()) {
            return new ManifestItem[0];
        }

        Iterator<OPFPackageDocument.OPFItem> i = mPackageDocument.getFallbackChain(idref);

        List<ManifestItem> items = new ArrayList<>();

        while (i.hasNext()) {
            OPFPackageDocument.OPFItem item = i.next();
            String id = item.getId();
            String path = getItemFullPath(item);
            String href = item.getHref();
            String mediaType = item.getMediaType();

            items.add(new ManifestItemImpl(id, path, href, mediaType));
        }

        return items.toArray(new ManifestItem[items.size()]);
    }

    @Override
    public String getPath() {
        // toString keeps any percent-encoding as written, unlike the decoded path used to open the
        // file.
        return mPackageDocumentPath.toString();
    }

    @Override
    public List<String> getAccessMetaProperties(String property) {
        if (!openPackageDocument()) {
            // Returns a new empty mutable list on failure; otherwise it returns whatever list the
            // package document returns.
            return new ArrayList<>();
        }

        return mPackageDocument.getAccessMetaProperties(property);
    }
}
