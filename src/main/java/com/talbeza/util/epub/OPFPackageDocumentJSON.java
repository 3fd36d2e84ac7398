/*
 * Reads a book description from a one-line JSON document and builds a package model from it: a
 * manifest of items keyed by id, a spine of item references, per-file metadata, an optional rich
 * navigation item and the page progression direction. The constructor first turns every top-level
 * object other than the root into a Meta entry keyed by its name. It then walks the root's
 * "contents" array, joining each entry to its Meta through the entry's "file" value, and adds one
 * OPFItem and one OPFItemRef per entry. Integer layout codes in a Meta's FixedLayoutSpec are
 * mapped to SpreadLayoutSpec enums, and that mapping rewrites the shared mRenditionLayout field as
 * it goes. The getters filter the spine through FallbackChainIterator, which follows item fallback
 * ids through the manifest and stops on a repeated id.
 */
package com.talbeza.util.epub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The JSON parsing methods fill every field while the constructor runs; the public methods
 * afterwards only read that state, though some of them hand out the live collections.
 */
public class OPFPackageDocumentJSON {
    /**
     * One manifest entry. mFallback holds the id of the next entry to try when this one's media
     * type is not supported, and FallbackChainIterator follows it through the manifest.
     */
    public static class OPFItem {
        private final String mId;
        private final String mMediaType;
        private final String mHref;
        private final String mFallback;
        private final Rectangle mContentArea;
        private FileLinkInfo mFileLinkInfo;

        public OPFItem(String id, String mediaType, String href, String fallback, Rectangle contentArea, FileLinkInfo fileLinkInfo) {
            mId = id;
            mMediaType = mediaType;
            mHref = href;
            mFallback = fallback;
            mContentArea = contentArea;
            mFileLinkInfo = fileLinkInfo;
        }
        public String getId() { return mId; }
        public String getMediaType() { return mMediaType; }
        public String getHref() { return mHref; }
        public String getFallback() { return mFallback; }
        public Rectangle getContentArea() { return mContentArea; }
        public FileLinkInfo getFileLinkInfo() { return mFileLinkInfo; }
    }

    /**
     * Metadata parsed from one top-level JSON object and stored in mMetaDataList under that
     * object's name. mBookmarkPositionToPage and mPageToBookmark are never null, while
     * mFileLinkInfo and mFixedLayoutSpec are null when their JSON object is missing.
     */
    private class Meta {
        public BookmarkPositionToPage mBookmarkPositionToPage;
        public FileLinkInfo mFileLinkInfo;
        public IdToPage mIdToPage;
        public PageToBookmark mPageToBookmark;
        public FixedLayoutSpec mFixedLayoutSpec;

        public Meta(BookmarkPositionToPage bookmarkPositionToPage,
                FileLinkInfo fileLinkInfo,
                IdToPage idToPage,
                PageToBookmark pageToBookmark,
                FixedLayoutSpec fixedLayoutSpec) {
            this.mBookmarkPositionToPage = bookmarkPositionToPage;
            this.mFileLinkInfo = fileLinkInfo;
            this.mIdToPage = idToPage;
            this.mPageToBookmark = pageToBookmark;
            this.mFixedLayoutSpec = fixedLayoutSpec;
        }
    }

    /**
     * One [nodeNo, offset, prevPageNo] triple from the "BookmarkPositionToPage" array, stored in
     * that order.
     */
    public static class BookmarkPositionToPageItem {
        private final int mNodeNo;
        private final int mOffset;
        private final int mPrevPageNo;

        public BookmarkPositionToPageItem(int nodeNo, int offset, int prevPageNo) {
            mNodeNo = nodeNo;
            mOffset = offset;
            mPrevPageNo = prevPageNo;
        }
    }

    /**
     * Holds the "PageCount" value (0 when missing) and the parsed per-page link information of one
     * file.
     */
    public static class FileLinkInfo {
        private final int mPageCount;
        private final PageLinkInfoList mPageLinkInfoList;

        public FileLinkInfo(int pageCount, PageLinkInfoList pageLinkInfoList) {
            mPageCount = pageCount;
            mPageLinkInfoList = pageLinkInfoList;
        }

        public PageLinkInfoList getPageLinkInfoList() {
            return mPageLinkInfoList;
        }
    }

    /**
     * Link data for one page, taken from a "Page" object; the link list is hit-tested in its
     * stored order.
     */
    public static class PageLinkInfoItem {
        private final Rectangle mContentArea;
        private final ListItem[] mLinkList;
        private final int mNo;
        private final Rectangle mRect;
        private final double mShirink;
        private final Rectangle mSize;

        public PageLinkInfoItem(Rectangle contentArea, ListItem[] link, int no, Rectangle rect, double shirink, Rectangle size) {
            mContentArea = contentArea;
            mLinkList = link;
            mNo = no;
            mRect = rect;
            mShirink = shirink;
            mSize = size;
        }

        /**
         * Scans the links in order and returns the href of the first one whose rectangle contains
         * the point, so when rectangles overlap the earlier entry wins; returns null when nothing
         * contains the point.
         */
        public String getHref(int x, int y) {
            for (ListItem i : mLinkList) {
                if (i.isTarget(x, y)) {
                    return i.getHref();
                }
            }

            return null;
        }

        /**
         * Same scan as getHref, but returns the matching link's rectangle instead of its href.
         */
        public Rectangle getRect(int x, int y) {
            for (ListItem i : mLinkList) {
                if (i.isTarget(x, y)) {
                    return i.getRect();
                }
            }

            return null;
        }

        /**
         * Links without a rectangle are dropped, so the returned array can be shorter than the
         * link list; null is returned only when the list itself is null.
         */
        public Rectangle[] getLinkList() {
            if (mLinkList == null) {
                return null;
            }

            ArrayList<Rectangle> rect = new ArrayList<Rectangle>();

            for(ListItem i : mLinkList) {
                Rectangle r = i.getRect();
                if (r != null) {
                    rect.add(r);
                }
            }
            return rect.toArray(new Rectangle[0]);
        }

        public Rectangle getContentArea() { return mContentArea; }
    }

    /**
     * One clickable link: an href, already resolved against the file's directory by parseListItem,
     * plus its rectangle.
     */
    public static class ListItem {
        private final String mHref;
        private final Rectangle mRect;

        public ListItem(String href, Rectangle rect) {
            mHref = href;
            mRect = rect;
        }

        /**
         * A link whose "Rect" was missing has a null rectangle and never reports a hit.
         */
        public boolean isTarget(int x, int y) {
            return mRect != null && mRect.contains(x, y);
        }

        public Rectangle getRect() { return mRect; }
        public String getHref() { return mHref; }
    }

    /**
     * Entries are appended in JSON order, and an entry is null when its JSON item had no "Page"
     * object, so readers must check each element.
     */
    public static class PageLinkInfoList {
        public final ArrayList<PageLinkInfoItem> mPageLinkInfoList = new ArrayList<PageLinkInfoItem>();

        public void add(PageLinkInfoItem item) {
            mPageLinkInfoList.add(item);
        }

        public ArrayList<PageLinkInfoItem> getPageLinkInfoList() {
            return mPageLinkInfoList;
        }
    }

    public static class BookmarkPositionToPage {
        private final ArrayList<BookmarkPositionToPageItem> mBookmarkPositionToPageArray = new ArrayList<BookmarkPositionToPageItem>();

        public void addBookmarkPositionToPageItem(BookmarkPositionToPageItem item){
            mBookmarkPositionToPageArray.add(item);
        }
    }

    public static class PageLinkInfo {
        private final ArrayList<ImageRef> mImageRefs = new ArrayList<ImageRef>();
        private final ArrayList<LinkListItem> mLinkList = new ArrayList<LinkListItem>();
    }

    public static class ImageRefs {
        private final ArrayList<ImageRef> mImageRefs = new ArrayList<ImageRef>();

        public void add(ImageRef imageRef){
            mImageRefs.add(imageRef);
        }
    }

    public static class LinkListItem {
        private final LinkInfo mLink;
        private final int mNo;
        private final Rectangle mRect;
        private final int mShirink;
        private final Rectangle mSize;

        public LinkListItem(LinkInfo link, int no, Rectangle rect, int shirink, Rectangle size) {
          mLink = link;
          mNo = no;
          mRect = rect;
          mShirink = shirink;
          mSize = size;
        }
    }

    public static class ImageRef {
       private static String mOriginalFilePath;
       private static Rectangle mRect;

       public ImageRef(String originalFilePath, Rectangle rect) {
             ImageRef.mOriginalFilePath = originalFilePath;
             ImageRef.mRect = rect;
           }
     }

    public static class LinkInfo {
        private final String mHref;
        private final Rectangle mRect;

        public LinkInfo(String href, Rectangle rect) {
            mHref = href;
            mRect = rect;
        }
    }

    public static class IdToPage {

    }

    /**
     * Raw integer codes from a "FixedLayoutSpec" object, translated to enums by the *FromMeta
     * methods; any key missing from the JSON is stored as 0.
     */
    public static class FixedLayoutSpec {
        private final int mPageSide;
        private final int mRenditionLayout;
        private final int mDeviceOrientation;
        private final int mRenditionSpread;
        private final int mAccessOrientation;
        private final int mAccessScroll;

        public FixedLayoutSpec(int pageSide, int renditionLayout, int deviceOrientation, int renditionSpread, int accessOrientation, int accessScroll) {
            mPageSide = pageSide;
            mRenditionLayout = renditionLayout;
            mDeviceOrientation = deviceOrientation;
            mRenditionSpread = renditionSpread;
            mAccessOrientation = accessOrientation;
            mAccessScroll = accessScroll;
        }
    }

    /**
     * Items keep JSON order; an element is null when its triple could not be read.
     */
    public static class PageToBookmark {
        private final ArrayList<PageToBookmarkItem> mPageToBookmark = new ArrayList<PageToBookmarkItem>();

        public void add(PageToBookmarkItem item) {
            mPageToBookmark.add(item);
        }
    }

    /**
     * One [nodeId, offset, string] triple from the "PageToBookmark" array.
     */
    public static class PageToBookmarkItem {
        private final int mNodeId;
        private final int mOffset;
        private final String mBookmarkString;

        public PageToBookmarkItem(int nodeId, int offset, String string) {
            mNodeId = nodeId;
            mOffset = offset;
            mBookmarkString = string;
        }
    }

    /**
     * One spine entry. mIdref is the manifest key it points at, and mIsLinear is what
     * getStartSpineIndex tests.
     */
    public static class OPFItemRef {
        private final String mId;
        private final String mIdref;
        private final boolean mIsLinear;
        private final SpreadLayoutSpec mSpreadLayoutSpec;

        /**
         * Defaults to non-linear with SpreadLayoutSpec.DEFAULT; parseContents instead calls the
         * four-argument form and can pass a null layout.
         */
        public OPFItemRef(String id, String idref) {
            this(id, idref, false);
        }

        public OPFItemRef(String id, String idref, boolean linear) {
            this(id, idref, linear, SpreadLayoutSpec.DEFAULT);
        }

        public OPFItemRef(String id, String idref, boolean linear, SpreadLayoutSpec spreadLayout) {
            mId = id;
            mIdref = idref;
            mIsLinear = linear;
            mSpreadLayoutSpec = spreadLayout;
        }

        public String getId() { return mId; }
        public String getIdref() { return mIdref; }
        public boolean getIsLinear() { return mIsLinear; }
        public SpreadLayoutSpec getSpreadLayoutSpec() { return mSpreadLayoutSpec; }
    }

    /**
     * SAX handler that collects the text of an element named mTagName and hands it, trimmed, to
     * onFindCharactors when the element ends. Text of nested child elements is included. A nested
     * element with the same name does not start a new buffer, but its end tag closes the outer
     * capture early.
     */
    private static abstract class SimpleCharactorsHandler extends DefaultHandler {
        private final String mTagName;
        private StringBuffer mBuffer;
        /**
         * Cleared by deactivate; this stops new captures, but a capture already in progress still
         * completes on its end tag.
         */
        private boolean mIsActive;

        private SimpleCharactorsHandler(String tagName) {
            mTagName = tagName;
            mIsActive = true;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
            // A buffer starts only when none is open, so at most one capture is in progress at a
            // time.
            if (mIsActive && localName.equals(mTagName) && mBuffer == null) {
                mBuffer = new StringBuffer();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
        throws SAXException {
            if (mBuffer != null) {
                mBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        throws SAXException {
            if (localName.equals(mTagName) && mBuffer != null) {
                String s = mBuffer.toString();
                // Trims only space, newline, carriage return and tab at both ends, so "  Title\n"
                // becomes "Title"; other whitespace characters stay.
                s = s.replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", "");
                onFindCharactors(s);
                // Resetting the buffer here makes characters() stop collecting until the next
                // matching start tag.
                mBuffer = null;
            }
        }

        protected void deactivate() {
            mIsActive = false;
        }

        protected abstract void onFindCharactors(String s);
    }

    /**
     * Walks a fallback chain through mManifest, starting at the root id. It is an inner class so
     * that it can read the enclosing manifest. Every id already visited is kept in mSeenIds, so
     * the walk ends even when the fallback ids form a loop.
     */
    private class FallbackChainIterator implements Iterator<OPFItem> {
        private final Set<String> mSeenIds = new HashSet<String>();
        private boolean mHasFoundCycle;
        private OPFItem mNextItem;

        private FallbackChainIterator(String rootIdRef) {
            // The root id counts as seen, so a fallback that points back to it ends the chain as a
            // cycle.
            mSeenIds.add(rootIdRef);
            mHasFoundCycle = false;
            // A root id missing from the manifest leaves mNextItem null, so hasNext() is false at
            // once.
            mNextItem = mManifest.get(rootIdRef);
        }

        @Override
        public boolean hasNext() {
            return mNextItem != null;
        }

        @Override
        public OPFItem next() {
            final OPFItem next = mNextItem;
            // Once the chain is exhausted this returns null rather than throwing.
            if (next == null) { return null; }

            final String nextId = next.mFallback;
            // The flag is overwritten on every step, so after a full walk it tells only whether
            // the last step hit a seen id. Example: A falls back to B, B to A; the first next()
            // returns A and queues B, and the second returns B, sees A again, sets the flag and
            // ends the chain.
            mHasFoundCycle = mSeenIds.contains(nextId);
            if ((nextId == null) || mHasFoundCycle) {
                mNextItem = null;
            } else {
                // A fallback id absent from the manifest yields null here and ends the chain with
                // the cycle flag false.
                mNextItem = mManifest.get(nextId);
                mSeenIds.add(nextId);
            }
            return next;
        }

        @Override
        public void remove() { throw new UnsupportedOperationException(); }

        public boolean hasFoundCycle() {
            return mHasFoundCycle;
        }
    }

    /**
     * Property tokens without a colon are expanded with this prefix in extractIRIFromProperty.
     */
    public static final String DEFAULT_IRI_PREFIX = "http://idpf.org/epub/vocab/package/#";

    public static final String SONY_LAYOUT_IRI_PREFIX = "http://xmlns.sony.net/e-book/prs/layoutoptions/";

    public static final String RENDITION_IRI_PREFIX = "http://www.idpf.org/vocab/rendition/#";
    /**
     * parsePrefixes does not store a "rendition" prefix declared with this value.
     */
    public static final String RENDITION_IRI_PREFIX_IGNORABLE = "http://www.idpf.org/vocab/rendition/";

    public static final String EBPAJ_IRI_PREFIX = "http://www.ebpaj.jp/";

    public static final String ACCESS_IRI_PREFIX = "http://www.access-company.com/2012/layout#";

    public static final boolean SUPPORT_SONY_EXTENSION = false;

    /**
     * Prefix to IRI map filled by parsePrefixes and used to expand "prefix:name" property tokens;
     * getSupportedPrefixes returns this same map.
     */
    private final Map<String, String> mPrefixes = new HashMap<String, String>();
    private String mDefaultTitle;
    private String[] mCreators = new String[0];
    private Date mDefaultDate;
    private String[] mLanguages = new String[0];
    private String mEBPAJGuide = null;
    private String mEBPAJGuideVersion = null;
    /**
     * Keyed by item id; for JSON input the id is the decimal string of the entry's "index".
     */
    private final Map<String, OPFItem> mManifest = new HashMap<String, OPFItem>();
    /**
     * Keyed by top-level JSON name; parseContents looks entries up with the exact "file" string,
     * so the two must match character for character.
     */
    private final Map<String, Meta> mMetaDataList = new HashMap<String, Meta>();
    private OPFItemRef mToc = null;
    private OPFItem mNav = null;
    private OPFItem mRichNav = null;
    /**
     * Spine order follows the order of the "contents" array.
     */
    private final List<OPFItemRef> mSpine = new ArrayList<OPFItemRef>();
    /**
     * Stays null unless the root's "page-progression-direction" is exactly "ltr" or "rtl".
     */
    private PageProgressionDirection mPageProgressionDirection = null;
    private SpreadLayoutSpec.DeviceOrientation mRenditionOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
    /**
     * getRenditionLayoutFromMeta overwrites this for each item that has fixed-layout metadata, so
     * after parsing it holds the value from the last such item. It is also the fallback in
     * getRenditionLayoutFromProperties and the last argument of each new SpreadLayoutSpec.
     */
    private SpreadLayoutSpec.RenditionLayout mRenditionLayout = SpreadLayoutSpec.RenditionLayout.UNDEFINED;
    private SpreadLayoutSpec.RenditionSpread mRenditionSpread = SpreadLayoutSpec.RenditionSpread.UNDEFINED;
    private SpreadLayoutSpec.AccessScroll mAccessScroll = SpreadLayoutSpec.AccessScroll.UNDEFINED;
    private SpreadLayoutSpec.AccessOrientation mAccessOrientation = SpreadLayoutSpec.AccessOrientation.UNDEFINED;
    private SpreadLayoutSpec.DeviceOrientation mSonyLayoutOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
    private SpreadLayoutSpec.PageSpread mSonyLayoutPageSpread = SpreadLayoutSpec.PageSpread.AUTO;
    private boolean mIsSonyLayoutFixedLayout = false;
    private boolean mIsSonyLayoutOverflowScroll = false;
    private String mSonyLayoutViewport = null;
    private final Map<String, List<String>> mAccessMetaProperties = new HashMap<String, List<String>>();

    //@section JSON parser
    private BookmarkPositionToPage parseBookmarkPositionToPage(JSONObject top){
        // Reads the "BookmarkPositionToPage" array of [nodeNo, offset, prevPageNo] triples. The
        // container is returned even when the key is missing. On the first bad element the stack
        // trace is printed and the loop stops, keeping earlier items: [[3,10,1],[4,"x",2]] yields
        // only the first triple.
        BookmarkPositionToPage bookmarkPositionToPage = new BookmarkPositionToPage();

        try {
            final JSONArray jsonBookmarkPositionToPageArray =
                top.getJSONArray("BookmarkPositionToPage");
            for (int jsonBookmarkPositionToPageArrayIndex = 0, jsonBookmarkPositionToPageArrayLen = jsonBookmarkPositionToPageArray.length(); jsonBookmarkPositionToPageArrayIndex < jsonBookmarkPositionToPageArrayLen; ++jsonBookmarkPositionToPageArrayIndex) {
                final JSONArray jsonBookmarkPositionToPageItem =
                    jsonBookmarkPositionToPageArray.getJSONArray(jsonBookmarkPositionToPageArrayIndex);

                final int nodeNo = jsonBookmarkPositionToPageItem.getInt(0);
                final int offset = jsonBookmarkPositionToPageItem.getInt(1);
                final int prevPageNo = jsonBookmarkPositionToPageItem.getInt(2);

                final BookmarkPositionToPageItem bookmarkPositionToPageItem =
                    new BookmarkPositionToPageItem(nodeNo, offset, prevPageNo);
                bookmarkPositionToPage.addBookmarkPositionToPageItem(bookmarkPositionToPageItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bookmarkPositionToPage;
    }

    private IdToPage parseIdToPage(JSONObject top){
        IdToPage idToPage = null;

        try {
            top.getJSONObject("IdToPage");
        } catch (JSONException e) {
            ;
        }

        return idToPage;
    }

    private PageToBookmark parsePageToBookmark(JSONObject top){
        // Always returns a container. An element that is not an array stops the loop, while an
        // array with bad contents still adds a null item.
        PageToBookmark pageToBookmark = new PageToBookmark();
        try {
            final JSONArray jsonPageToBookmark =
                top.getJSONArray("PageToBookmark");

            for (int jsonPageToBookmarkIndex = 0, jsonPageToBookmarkLen = jsonPageToBookmark.length(); jsonPageToBookmarkIndex < jsonPageToBookmarkLen; ++jsonPageToBookmarkIndex) {
                final JSONArray jsonPageToBookmarkItem =
                    jsonPageToBookmark.getJSONArray(jsonPageToBookmarkIndex);

                final PageToBookmarkItem item = parsePageToBookmarkItem(jsonPageToBookmarkItem);
                pageToBookmark.add(item);
            }
        } catch (JSONException e) {
            ;
        }

        return pageToBookmark;
    }

    private PageToBookmarkItem parsePageToBookmarkItem(JSONArray top){
        // Null is returned when any of the three positions is missing or of the wrong type.
        PageToBookmarkItem pageToBookmarkItem = null;

        try {
            final int nodeId = top.getInt(0);
            final int offset = top.getInt(1);
            final String bookmarkString = top.getString(2);

            pageToBookmarkItem = new PageToBookmarkItem(nodeId,offset, bookmarkString);
        } catch (JSONException e) {
            ;
        }

        return pageToBookmarkItem;
    }

    private FixedLayoutSpec parseFixedLayoutSpec(JSONObject top){
        // Null only when the "FixedLayoutSpec" object itself is missing; each absent inner key
        // becomes 0 through parseInteger, and 0 has its own meaning in each *FromMeta mapping.
        FixedLayoutSpec fixedLayoutSpec = null;
        try {
            final JSONObject fixedLayoutSpecJson =
                top.getJSONObject("FixedLayoutSpec");
            final int pageSide = parseInteger(fixedLayoutSpecJson, "PageSide");
            final int renditionLayout = parseInteger(fixedLayoutSpecJson, "RenditionLayout");
            final int deviceOrientation = parseInteger(fixedLayoutSpecJson, "DeviceOrientation");
            final int renditionSpread = parseInteger(fixedLayoutSpecJson, "RenditionSpread");
            final int accessOrientation = parseInteger(fixedLayoutSpecJson, "AccessOrientation");
            final int accessScroll = parseInteger(fixedLayoutSpecJson, "AccessScroll");

            fixedLayoutSpec = new FixedLayoutSpec(pageSide,
                                                  renditionLayout,
                                                  deviceOrientation,
                                                  renditionSpread,
                                                  accessOrientation,
                                                  accessScroll);
        } catch (JSONException e) {
            ;
        }

        return fixedLayoutSpec;
    }

    private FileLinkInfo parseFileLinkInfo(JSONObject top, String path){
        // The path is the top-level key of this metadata, passed down so that relative link hrefs
        // can be resolved against its directory; the result is null, with a printed stack trace,
        // when "FileLinkInfo" is missing.
        FileLinkInfo fileLinkInfo = null;
        try {
            final JSONObject jsonFileLinkInfo = top.getJSONObject("FileLinkInfo");
            final int pageCount = parseInteger(jsonFileLinkInfo, "PageCount");
            final PageLinkInfoList pageLinkInfoList = parsePageLinkInfoList(jsonFileLinkInfo, path);

            fileLinkInfo = new FileLinkInfo(pageCount, pageLinkInfoList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fileLinkInfo;
    }

    private String parseString(JSONObject item, String key){
        // The helpers below return a fixed default when the key is missing or has the wrong type:
        // null here, then 0, 0.0, false, and an empty array.
        String value = null;
        try {
            value = item.getString(key);
        } catch (JSONException e) {
            ;
        }

        return value;
    }

    private int parseInteger(JSONObject item, String key){
        int value = 0;
        try {
            value = item.getInt(key);
        } catch (JSONException e) {
            ;
        }

        return value;
    }

    private double parseDouble(JSONObject item, String key){
        double value = 0.0;
        try {
            value = item.getDouble(key);
        } catch (JSONException e) {
            ;
        }

        return value;
    }

    private boolean parseBoolean(JSONObject item, String key){
        boolean value = false;
        try {
            value = item.getBoolean(key);
        } catch (JSONException e) {
            ;
        }

        return value;
    }

    private String[] parseStringArray(JSONObject item, String key){
        // If an element fails partway, the strings read before it are still returned.
        ArrayList<String> value = new ArrayList<String>();
        try {
            final JSONArray array = item.getJSONArray(key);
            for (int i = 0; i < array.length(); ++i) {
                value.add(array.getString(i));
            }
        } catch (JSONException e) {
            ;
        }
        String[] result = new String[value.size()];
        value.toArray(result);
        return result;
    }

    private void parseContents(JSONObject root, final String rootName) {
        // Looks the root up by exact key, while the constructor skips the root case-insensitively.
        // If rootName is "configuration" and the key is "Configuration", the object is skipped as
        // metadata and not found here, so no items are added.
        try {
            final JSONObject jsonConfiguration = root.getJSONObject(rootName);
            try {
                // Optional: when present, the rich navigation item gets empty id and media type
                // and is not put into the manifest or the spine.
                final String richNavigationPath = jsonConfiguration.getString("rich-navigation-path");
                mRichNav = new OPFItem("", "", richNavigationPath, "", null, null);
            } catch (JSONException re) {
                ;
            }
            // A missing "contents" array ends the method here, keeping any rich navigation item
            // already set.
            final JSONArray jsonContents = jsonConfiguration.getJSONArray("contents");

            for (int jsonContentsIndex = 0, jsonContentsLen = jsonContents.length(); jsonContentsIndex < jsonContentsLen; ++jsonContentsIndex) {
                final JSONObject jsonContent = jsonContents.getJSONObject(jsonContentsIndex);
                // A missing "file" gives null, and the metadata lookup below then finds nothing.
                final String file = parseString(jsonContent, "file");
                final String metaFile = file;
                // A missing "index" reads as 0, so such entries get id "0"; duplicate indexes
                // replace the earlier manifest entry but still add another spine reference with
                // the same id.
                final int index = parseInteger(jsonContent, "index");
                final String originalFilePath = parseString(jsonContent, "original-file-path");
                final String type = parseString(jsonContent, "type");
                final String id = Integer.toString(index);

                String href;
                // "original-file-path" takes precedence over "file" as the href, which is what
                // findItemRefByHref compares against.
                if (originalFilePath == null) {
                    href = file;
                } else
                  href = originalFilePath;

                String mediaType = "";
                // Only "jpeg" and "bmp" types, in any case, become "application/comic"; every
                // other entry keeps an empty media type, fails isSupportType, and so is left out
                // by getSpaineDefault.
                if (("jpeg".equalsIgnoreCase(type)) || ("bmp".equalsIgnoreCase(type))) {
                    mediaType =  "application/comic";
                }

                final Meta meta = mMetaDataList.get(metaFile);
                Rectangle contentArea = null;
                FileLinkInfo fileLinkInfo = null;
                if (meta != null && meta.mFileLinkInfo != null) {
                    // The item's content area is that of the first page in its link info, when
                    // that page has one.
                    final ArrayList<PageLinkInfoItem> pages = meta.mFileLinkInfo.mPageLinkInfoList.mPageLinkInfoList;
                    if (!pages.isEmpty() && pages.get(0) != null) {
                        contentArea = pages.get(0).mContentArea;
                    }
                    fileLinkInfo = meta.mFileLinkInfo;
                }

                // The fallback is "", which never matches a manifest key because ids are decimal
                // strings, so each chain here holds one item.
                final OPFItem item = new OPFItem(id, mediaType, href, "", contentArea, fileLinkInfo);
                mManifest.put(id, item);

                SpreadLayoutSpec spreadLayoutSpec = null;
                // createSpreadLayoutSpec dereferences mFixedLayoutSpec, so it must only be reached
                // when that field is non-null.
                if (meta != null && meta.mFixedLayoutSpec != null) {
                    spreadLayoutSpec = createSpreadLayoutSpec(item, meta);
                }
                // Every JSON spine entry is non-linear, so getStartSpineIndex returns 0 for these
                // lists.
                final OPFItemRef ref = new OPFItemRef(id, id, false, spreadLayoutSpec);
                mSpine.add(ref);
            }
        } catch (JSONException e) {
            ;
        }
    }

    private void parsePageProgressionDirection(JSONObject root, final String rootName) {
        // Any other direction string, or a missing one, leaves the direction null.
        try {
            final JSONObject jsonConfiguration = root.getJSONObject(rootName);
            final String pageProgressionDirection = jsonConfiguration.getString("page-progression-direction");

            if (pageProgressionDirection.equals("ltr")) {
                mPageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;
            } else if (pageProgressionDirection.equals("rtl")) {
                mPageProgressionDirection = PageProgressionDirection.RIGHT_TO_LEFT;
            }
        } catch (JSONException e) {
            ;
        }
    }

    private Rectangle parseRect(JSONObject top, String name){
        // Reads "X", "Y", "Width" and "Height" (each 0 when missing) and passes the edges rather
        // than the size: X 10, Y 20, Width 100, Height 50 give Rectangle(10, 20, 110, 70). The
        // result is null when the named object is missing.
        Rectangle rect = null;

        try {
            final JSONObject jsonContentArea =
                top.getJSONObject(name);
            final int height = parseInteger(jsonContentArea, "Height");
            final int width = parseInteger(jsonContentArea, "Width");
            final int x = parseInteger(jsonContentArea, "X");
            final int y = parseInteger(jsonContentArea, "Y");

            rect = new Rectangle(x, y, x+width, y+height);
        } catch (JSONException e) {
            ;
        }

        return rect;
    }

    private Rectangle parseSize(JSONObject top, String name){
        // Only "Width" and "Height" are read, passed to the two-argument Rectangle constructor;
        // the result is null when the named object is missing.
        Rectangle size = null;

        try {
            final JSONObject jsonContentArea =
                top.getJSONObject(name);
            final int height = parseInteger(jsonContentArea, "Height");
            final int width = parseInteger(jsonContentArea, "Width");

            size = new Rectangle(width, height);
        } catch (JSONException e) {
            ;
        }

        return size;
    }

    private PageLinkInfoItem parsePageLinkInfoItem(JSONObject top, String path){
        // Null when the entry has no "Page" object; every inner field falls back to its default,
        // and the link list becomes an empty array rather than null.
        PageLinkInfoItem item = null;

        try {
            final JSONObject jsonPage =
                top.getJSONObject("Page");
            final Rectangle contentArea = parseRect(jsonPage, "ContentArea");
            final ListItem[] list = parseLinkListArray(jsonPage, path);
            final int no = parseInteger(jsonPage, "No");
            final Rectangle rect = parseRect(jsonPage, "Rect");
            final double shrink = parseDouble(jsonPage, "Shrink");
            final Rectangle size = parseSize(jsonPage, "Size");

            item = new PageLinkInfoItem(contentArea, list, no, rect, shrink, size);
        } catch (JSONException e) {
            ;
        }

        return item;
    }

    private String getDirectoryPath(String path) {
        // Strips the last path segment: "img/sub/p1.jpg" splits into img, sub, p1.jpg and gives
        // "img/sub", while a path with no slash gives "", which turns off href resolution.
        if ((path == null) || (path.contains("/") != true)) {
            return "";
        }

        String s[] = path.split("/");
        String directory = s[0];
        for (int i = 1; i < (s.length - 1); i++) {
            directory += "/" + s[i];
        }

        return directory;
    }

    private ListItem parseListItem(JSONObject top, String path){
        ListItem item = null;
        // The directory is taken from the metadata key, not from the link itself.
        final String dirPath = getDirectoryPath(path);

        try {
            final JSONObject jsonLinkList =
                top.getJSONObject("Link");
            String href = parseString(jsonLinkList, "Href");

            // A relative Href is resolved against the directory of the metadata key. With key
            // "img/p1.jpg", Href "p2.jpg" becomes "img/p2.jpg". An href with a scheme is kept as
            // is, and one that URI.create rejects, or a missing one, is also kept unchanged.
            try {
                if ((dirPath.length() != 0) && (href != null) && (URI.create(href).isAbsolute() == false)) {
                    href = dirPath + '/' + href;
                }
            } catch (IllegalArgumentException e) {
                ;
            }
            final Rectangle rect = parseRect(jsonLinkList, "Rect");

            // A missing "Rect" leaves rect null, and such a link then never matches a hit test.
            item = new ListItem(href, rect);
        } catch (JSONException e) {
            ;
        }

        return item;
    }

    private ListItem[] parseLinkListArray(JSONObject top, String path){
        // The result is an empty array, never null, when "LinkList" is missing; an element that is
        // not an object prints a stack trace and ends the loop, keeping earlier links.
        ArrayList<ListItem> linkListArray = new ArrayList<ListItem>();
        try {
            final JSONArray jsonLinkList =
                top.getJSONArray("LinkList");

            for (int jsonLinkListIndex = 0, jsonLinkListLen = jsonLinkList.length(); jsonLinkListIndex < jsonLinkListLen; ++jsonLinkListIndex) {
                final JSONObject jsonLinkItem =
                    jsonLinkList.getJSONObject(jsonLinkListIndex);

                // A link entry that has no "Link" object comes back null and is left out.
                final ListItem item = parseListItem(jsonLinkItem, path);
                if (item != null) {
                    linkListArray.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return linkListArray.toArray(new ListItem[0]);
    }

    private PageLinkInfoList parsePageLinkInfoList(JSONObject top, String path){
        // parsePageLinkInfoItem can return null, and that null is added as is, which is why
        // parseContents checks the first page for null.
        PageLinkInfoList pageLinkInfoList = new PageLinkInfoList();

        try {
            final JSONArray jsonPageLinkInfoList =
                top.getJSONArray("PageLinkInfoList");

            for (int jsonPageLinkInfoListIndex = 0, jsonPageLinkInfoListLen = jsonPageLinkInfoList.length(); jsonPageLinkInfoListIndex < jsonPageLinkInfoListLen; ++jsonPageLinkInfoListIndex) {
                final JSONObject jsonPageLinkInfoItem =
                    jsonPageLinkInfoList.getJSONObject(jsonPageLinkInfoListIndex);

                final PageLinkInfoItem item = parsePageLinkInfoItem(jsonPageLinkInfoItem, path);
                pageLinkInfoList.add(item);
            }
        } catch (JSONException e) {
            ;
        }

        return pageLinkInfoList;
    }

    private JSONObject getChapterObject(JSONObject root, String name){
        // Null when the value under this name is not a JSON object, for example a plain string or
        // number; the constructor skips such keys.
        JSONObject top = null;
        try {
            top = root.getJSONObject(name);
        } catch (JSONException e) {
            ;
        }

        return top;
    }

    public OPFPackageDocumentJSON(InputStream is) throws IOException{
        // Uses "configuration" as the root key.
        this(is, "configuration");
    }

    /**
     * Builds the package from a JSON document that must sit on the first line of the stream,
     * because only one line is read. Every top-level object except rootName, which is matched
     * ignoring case, is taken as per-file metadata stored under its key. An IO or JSON failure is
     * swallowed, so the object can be left holding whatever was parsed before the failure.
     */
    public OPFPackageDocumentJSON(InputStream is, final String rootName) throws IOException {
        super();
        // A null stream fails at once with NullPointerException; later IO and JSON failures are
        // swallowed below.
        if (is == null) { throw new NullPointerException(); }

        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            // Only the first line is parsed, so a document split across lines does not parse as a
            // whole and the constructor ends in the JSON catch.
            final String line = bufferedReader.readLine();

            JSONObject json = new JSONObject(line);

            is.close();
            bufferedReader.close();

            final JSONArray jsonMeta = json.names();
            for (int index = 0, len = jsonMeta.length(); index < len; ++index) {
                final String name = jsonMeta.getString(index);
                if (rootName.compareToIgnoreCase(name) == 0) {
                    continue;
                }
                final JSONObject top = getChapterObject(json, name);
                if (top == null) {
                    continue;
                }

                // Each part is parsed independently, so a missing part leaves only that Meta field
                // empty or null.
                final BookmarkPositionToPage bookmarkPositionToPage = parseBookmarkPositionToPage(top);
                final FileLinkInfo fileLinkInfo = parseFileLinkInfo(top, name);
                final IdToPage idToPage = parseIdToPage(top);
                final PageToBookmark pageToBookmark = parsePageToBookmark(top);
                final FixedLayoutSpec fixedLayoutSpec = parseFixedLayoutSpec(top);
                final Meta meta = new Meta(bookmarkPositionToPage,
                                     fileLinkInfo,
                                     idToPage,
                                     pageToBookmark,
                                     fixedLayoutSpec);
                mMetaDataList.put(name, meta);
            }

            // This must run after the metadata loop because each content entry looks up its Meta
            // by file name; the direction is read last and does not depend on the others.
            parseContents(json, rootName);
            parsePageProgressionDirection(json, rootName);

        } catch (IOException e) {
            ;
        } catch (JSONException e) {
            ;
        }
    }
    //@endsection

    private SpreadLayoutSpec.PageSide getPageSideFromProperties(String properties) {
        // Checked in this order, so a list with both left and right tokens yields LEFT. Left and
        // right expand under DEFAULT_IRI_PREFIX and center under RENDITION_IRI_PREFIX, so an
        // unprefixed "page-spread-left" matches, while "page-spread-center" needs a prefix mapped
        // to the rendition IRI.
        if (containedInList(DEFAULT_IRI_PREFIX + "page-spread-left", properties)) {
            return SpreadLayoutSpec.PageSide.LEFT;
        } else if (containedInList(DEFAULT_IRI_PREFIX + "page-spread-right", properties)) {
            return SpreadLayoutSpec.PageSide.RIGHT;
        } else if (containedInList(RENDITION_IRI_PREFIX + "page-spread-center", properties)) {
            return SpreadLayoutSpec.PageSide.CENTER;
        } else {
            return SpreadLayoutSpec.PageSide.DEFAULT;
        }
    }

    private SpreadLayoutSpec.DeviceOrientation getOrientationFromMeta(Meta meta) {
        // Code 0 maps to LANDSCAPE, 1 to PORTRAIT and 2 to BOTH; 3 and any other value give
        // UNDEFINED. Because missing keys read as 0, a FixedLayoutSpec without "DeviceOrientation"
        // yields LANDSCAPE.
        SpreadLayoutSpec.DeviceOrientation orientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
        switch(meta.mFixedLayoutSpec.mDeviceOrientation) {
            case 0:
                orientation = SpreadLayoutSpec.DeviceOrientation.LANDSCAPE;
                break;
            case 1:
                orientation = SpreadLayoutSpec.DeviceOrientation.PORTRAIT;
                break;
            case 2:
                orientation = SpreadLayoutSpec.DeviceOrientation.BOTH;
                break;
            case 3:
                orientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
                break;
            default:
                break;
        }

        return orientation;
    }

    private SpreadLayoutSpec.DeviceOrientation getOrientationFromProperties(String properties) {
        // An orientation token in the item's properties wins, then the document-wide rendition
        // value, then the Sony layout value, and BOTH if all of them are UNDEFINED.
        final SpreadLayoutSpec.DeviceOrientation orientation =
            SpreadLayoutSpec.DeviceOrientation.convert(getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "orientation", properties));
        if (orientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return orientation;
        }
        if (mRenditionOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return mRenditionOrientation;
        }
        if (mSonyLayoutOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return mSonyLayoutOrientation;
        }
        return SpreadLayoutSpec.DeviceOrientation.BOTH;
    }

    private SpreadLayoutSpec.RenditionLayout getRenditionLayoutFromMeta(Meta meta, SpreadLayoutSpec.RenditionLayout defaultLayout) {
        // Code 1 maps to REFLOWABLE and 2 to PREPAGINATED; 0, which a missing key also gives, maps
        // to UNDEFINED rather than to defaultLayout, and other values keep defaultLayout.
        SpreadLayoutSpec.RenditionLayout renditionLayout = defaultLayout;
        switch(meta.mFixedLayoutSpec.mRenditionLayout){
            case 0:
                renditionLayout = SpreadLayoutSpec.RenditionLayout.UNDEFINED;
                break;
            case 1:
                renditionLayout = SpreadLayoutSpec.RenditionLayout.REFLOWABLE;
                break;
            case 2:
                renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
                break;
            default:
                break;
        }
        // This writes the shared field as a side effect, so callers that read mRenditionLayout
        // later see this item's layout.
        mRenditionLayout = renditionLayout;

        return renditionLayout;
    }

    private SpreadLayoutSpec.RenditionLayout getRenditionLayoutFromProperties(String properties, SpreadLayoutSpec.RenditionLayout defaultLayout) {
        // An item layout token wins, then the document-wide mRenditionLayout, then defaultLayout.
        final SpreadLayoutSpec.RenditionLayout renditionLayout =
            SpreadLayoutSpec.RenditionLayout.convert(getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "layout", properties));
        if (renditionLayout != SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
            return renditionLayout;
        }
        if (mRenditionLayout != SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
            return mRenditionLayout;
        }
        return defaultLayout;
    }

    private SpreadLayoutSpec.RenditionSpread getRenditionSpreadFromMeta(Meta meta, SpreadLayoutSpec.RenditionSpread defaultSpread) {
        // Codes 1 to 5 map to NONE, PORTRAIT, LANDSCAPE, BOTH and AUTO; 0 or any other value keeps
        // defaultSpread.
        SpreadLayoutSpec.RenditionSpread renditionSpread = defaultSpread;
        switch(meta.mFixedLayoutSpec.mRenditionSpread){
            case 1:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.NONE;
                break;
            case 2:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.PORTRAIT;
                break;
            case 3:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.LANDSCAPE;
                break;
            case 4:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.BOTH;
                break;
            case 5:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.AUTO;
                break;
            default:
                break;
        }

        return renditionSpread;
    }

    private SpreadLayoutSpec.RenditionSpread getRenditionSpreadFromProperties(String properties, SpreadLayoutSpec.RenditionSpread defaultSpread) {
        // An item spread token wins, then mRenditionSpread, then defaultSpread.
        final SpreadLayoutSpec.RenditionSpread renditionSpread =
            SpreadLayoutSpec.RenditionSpread.convert(getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "spread", properties));
        if (renditionSpread != SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
            return renditionSpread;
        }
        if (mRenditionSpread != SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
            return mRenditionSpread;
        }
        return defaultSpread;
    }

    private SpreadLayoutSpec.AccessScroll getAccessScrollFromMeta(Meta meta, SpreadLayoutSpec.AccessScroll defaultScroll) {
        // Codes 1 to 4 map to NONE, HORIZONTAL, VERTICAL and BOTH; anything else keeps
        // defaultScroll.
        SpreadLayoutSpec.AccessScroll accessScroll = defaultScroll;
        switch(meta.mFixedLayoutSpec.mAccessScroll){
            case 1:
                accessScroll = SpreadLayoutSpec.AccessScroll.NONE;
                break;
            case 2:
                accessScroll = SpreadLayoutSpec.AccessScroll.HORIZONTAL;
                break;
            case 3:
                accessScroll = SpreadLayoutSpec.AccessScroll.VERTICAL;
                break;
            case 4:
                accessScroll = SpreadLayoutSpec.AccessScroll.BOTH;
                break;
            default:
                break;
        }

        return accessScroll;
    }

    private SpreadLayoutSpec.AccessScroll getAccessScrollFromProperties(String properties, SpreadLayoutSpec.AccessScroll defaultScroll) {
        // A scroll token under the access prefix wins, then mAccessScroll, then defaultScroll.
        final SpreadLayoutSpec.AccessScroll accessScroll = SpreadLayoutSpec.AccessScroll.convert(getValueFromItemrefProperties(ACCESS_IRI_PREFIX + "scroll", properties));
        if (accessScroll != SpreadLayoutSpec.AccessScroll.UNDEFINED) {
            return accessScroll;
        }
        if (mAccessScroll != SpreadLayoutSpec.AccessScroll.UNDEFINED) {
            return mAccessScroll;
        }
        return defaultScroll;
    }

    private SpreadLayoutSpec.AccessOrientation getAccessOrientationFromMeta(Meta meta, SpreadLayoutSpec.AccessOrientation defaultOrientation) {
        // Code 1 maps to BOTH, 2 to LANDSCAPE and 3 to PORTRAIT; anything else keeps
        // defaultOrientation.
        SpreadLayoutSpec.AccessOrientation accessOrientation = defaultOrientation;
        switch(meta.mFixedLayoutSpec.mAccessOrientation){
            case 1:
                accessOrientation = SpreadLayoutSpec.AccessOrientation.BOTH;
                break;
            case 2:
                accessOrientation = SpreadLayoutSpec.AccessOrientation.LANDSCAPE;
                break;
            case 3:
                accessOrientation = SpreadLayoutSpec.AccessOrientation.PORTRAIT;
                break;
            default:
                break;
        }

        return accessOrientation;
    }

    private SpreadLayoutSpec.AccessOrientation getAccessOrientationFromProperties(String properties, SpreadLayoutSpec.AccessOrientation defaultOrientation) {
        // An orientation token under the access prefix is returned when it converts to a defined
        // value; otherwise the result is defaultOrientation.
        final SpreadLayoutSpec.AccessOrientation accessOrientation =
            SpreadLayoutSpec.AccessOrientation.convert(getValueFromItemrefProperties(ACCESS_IRI_PREFIX + "orientation", properties));
        if (accessOrientation != SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
            return accessOrientation;
        }
        if (accessOrientation != SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
            return mAccessOrientation;
        }
        return defaultOrientation;
    }

    private SpreadLayoutSpec createSpreadLayoutSpec(OPFItem item, Meta meta) {
        // Builds the layout for a JSON content entry; the caller must ensure meta.mFixedLayoutSpec
        // is non-null, and no viewport is passed.
        SpreadLayoutSpec.RenditionLayout defaultLayout = SpreadLayoutSpec.RenditionLayout.REFLOWABLE;
        SpreadLayoutSpec.RenditionSpread defaultSpread = SpreadLayoutSpec.RenditionSpread.AUTO;
        SpreadLayoutSpec.AccessScroll defaultScroll = SpreadLayoutSpec.AccessScroll.NONE;
        SpreadLayoutSpec.AccessOrientation defaultOrientation = SpreadLayoutSpec.AccessOrientation.BOTH;

        // JSON items default to pre-paginated, though a RenditionLayout code of 0 still maps to
        // UNDEFINED in getRenditionLayoutFromMeta.
        defaultLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;

        return createDefaultSpreadLayoutSpec(meta,
                                             defaultLayout,
                                             defaultSpread,
                                             defaultScroll,
                                             defaultOrientation,
                                             null);
    }

    private SpreadLayoutSpec createDefaultSpreadLayoutSpec(Meta meta,
                                                           SpreadLayoutSpec.RenditionLayout defaultLayout,
                                                           SpreadLayoutSpec.RenditionSpread defaultSpread,
                                                           SpreadLayoutSpec.AccessScroll defaultScroll,
                                                           SpreadLayoutSpec.AccessOrientation defaultOrientation,
                                                           ViewportProperties viewportProperties) {
        // Page side codes 1, 2 and 3 map to LEFT, RIGHT and CENTER; 0 or anything else keeps
        // DEFAULT.
        SpreadLayoutSpec.PageSide pageSide = SpreadLayoutSpec.PageSide.DEFAULT;
        switch(meta.mFixedLayoutSpec.mPageSide){
            case 1:
                pageSide = SpreadLayoutSpec.PageSide.LEFT;
                break;
            case 2:
                pageSide = SpreadLayoutSpec.PageSide.RIGHT;
                break;
            case 3:
                pageSide = SpreadLayoutSpec.PageSide.CENTER;
                break;
            default:
                break;
        }

        final SpreadLayoutSpec.DeviceOrientation orientation = getOrientationFromMeta(meta);
        // Running this before the constructor call matters: it updates mRenditionLayout, so the
        // last argument below equals this item's own layout.
        final SpreadLayoutSpec.RenditionLayout renditionLayout = getRenditionLayoutFromMeta(meta, defaultLayout);
        final SpreadLayoutSpec.RenditionSpread renditionSpread = getRenditionSpreadFromMeta(meta, defaultSpread);
        final SpreadLayoutSpec.AccessScroll accessScroll = getAccessScrollFromMeta(meta, defaultScroll);
        final SpreadLayoutSpec.AccessOrientation accessOrientation = getAccessOrientationFromMeta(meta, defaultOrientation);

        return new SpreadLayoutSpec(mSonyLayoutPageSpread,
                                    pageSide,
                                    orientation,
                                    viewportProperties,
                                    renditionLayout,
                                    renditionSpread,
                                    accessScroll,
                                    accessOrientation,
                                    mRenditionLayout);
    }

    private SpreadLayoutSpec createSpreadLayoutSpec(String properties, OPFItem item, ViewportProperties viewportProperties) {
        // Sony overflow scrolling forces pre-paginated layout, no spread, scrolling both ways and
        // both orientations as defaults; item tokens can still override them.
        if (mIsSonyLayoutOverflowScroll) {
            return createDefaultSpreadLayoutSpec(properties,
                                                 viewportProperties,
                                                 SpreadLayoutSpec.RenditionLayout.PREPAGINATED,
                                                 SpreadLayoutSpec.RenditionSpread.NONE,
                                                 SpreadLayoutSpec.AccessScroll.BOTH,
                                                 SpreadLayoutSpec.AccessOrientation.BOTH);
        }

        SpreadLayoutSpec.RenditionLayout defaultLayout = SpreadLayoutSpec.RenditionLayout.REFLOWABLE;
        SpreadLayoutSpec.RenditionSpread defaultSpread = SpreadLayoutSpec.RenditionSpread.AUTO;
        SpreadLayoutSpec.AccessScroll defaultScroll = SpreadLayoutSpec.AccessScroll.NONE;
        SpreadLayoutSpec.AccessOrientation defaultOrientation = SpreadLayoutSpec.AccessOrientation.BOTH;

        // Any of three conditions switches the default to pre-paginated, checked in order: a
        // viewport with positive width or height, an image media type, or the Sony fixed-layout
        // flag.
        if (viewportProperties != null &&
            (viewportProperties.getWidth() > 0.0 ||
            viewportProperties.getHeight() > 0.0)) {
            defaultLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        } else if (item != null && isImageType(item.getMediaType())) {
            defaultLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        } else if (mIsSonyLayoutFixedLayout) {
            defaultLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        }

        // Sony FULL spreads default to NONE and DOUBLE to BOTH; other values keep AUTO.
        switch(mSonyLayoutPageSpread){
            case FULL:
                defaultSpread = SpreadLayoutSpec.RenditionSpread.NONE;
                break;
            case DOUBLE:
                defaultSpread = SpreadLayoutSpec.RenditionSpread.BOTH;
                break;
            default:
                break;
        }

        return createDefaultSpreadLayoutSpec(properties,
                                             viewportProperties,
                                             defaultLayout,
                                             defaultSpread,
                                             defaultScroll,
                                             defaultOrientation);
    }

    private SpreadLayoutSpec createDefaultSpreadLayoutSpec(String properties,
                                                           ViewportProperties viewportProperties,
                                                           SpreadLayoutSpec.RenditionLayout defaultLayout,
                                                           SpreadLayoutSpec.RenditionSpread defaultSpread,
                                                           SpreadLayoutSpec.AccessScroll defaultScroll,
                                                           SpreadLayoutSpec.AccessOrientation defaultOrientation) {
        // Each value is resolved on its own: a token in the properties first, then document-wide
        // state, then the default passed in.
        final SpreadLayoutSpec.PageSide pageSide = getPageSideFromProperties(properties);
        final SpreadLayoutSpec.DeviceOrientation orientation = getOrientationFromProperties(properties);
        final SpreadLayoutSpec.RenditionLayout renditionLayout = getRenditionLayoutFromProperties(properties, defaultLayout);
        final SpreadLayoutSpec.RenditionSpread renditionSpread = getRenditionSpreadFromProperties(properties, defaultSpread);
        final SpreadLayoutSpec.AccessScroll accessScroll = getAccessScrollFromProperties(properties, defaultScroll);
        final SpreadLayoutSpec.AccessOrientation accessOrientation = getAccessOrientationFromProperties(properties, defaultOrientation);

        return new SpreadLayoutSpec(mSonyLayoutPageSpread,
                                    pageSide,
                                    orientation,
                                    viewportProperties,
                                    renditionLayout,
                                    renditionSpread,
                                    accessScroll,
                                    accessOrientation,
                                    mRenditionLayout);
    }

    private boolean isIgnorablePrefixAndUri(String prefix, String uri) {
        // Returns false only for prefix "rendition" mapped to RENDITION_IRI_PREFIX_IGNORABLE;
        // parsePrefixes stores a pair only when this returns true.
        if (prefix.equals("rendition") && uri.equals(RENDITION_IRI_PREFIX_IGNORABLE)) {
            return false;
        }
        return true;
    }

    private void parsePrefixes(String value) {
        if (value == null) {
            return;
        }

        // Each match is a token ending in a colon, one or more spaces, then a token: "r: A s: B"
        // yields (r, A) and (s, B). "r:A" without a space does not match, and a repeated prefix
        // overwrites the earlier value.
        final Pattern pattern = Pattern.compile("(\\S+): +(\\S+)");
        final Matcher matcher = pattern.matcher(value);

        while (matcher.find() == true) {
            final String prefix = matcher.group(1);
            final String uri = matcher.group(2);
            if (isIgnorablePrefixAndUri(prefix, uri) != true){
                continue;
            }
            mPrefixes.put(prefix, uri);
        }
    }

    private String extractIRIFromProperty(String property) {
        // Splits at the first colon; with no colon the default package IRI applies, and a prefix
        // absent from mPrefixes gives null.
        final int index = property.indexOf(':');
        if (index < 0) {
            return DEFAULT_IRI_PREFIX;
        }
        final String prefix = property.substring(0, index);
        final String iriPrefix = mPrefixes.get(prefix);
        if (iriPrefix == null) {
            // An unknown or unsupported prefix is specified.
            return null;
        }
        return iriPrefix;
    }

    private String extractReferenceFromProperty(String property) {
        // Everything after the first colon, or the whole token when it has no colon.
        final int index = property.indexOf(':');
        if (index < 0) {
            return property;
        }
        final String remainder = property.substring(index + 1);
        return remainder;
    }

    private String expandPropertyToIRI(String property) {
        // "rendition:spread-none" becomes the mapped rendition IRI plus "spread-none", and
        // "page-spread-left" becomes DEFAULT_IRI_PREFIX plus "page-spread-left"; null means the
        // token is skipped by the callers.
        final String iriPrefix = extractIRIFromProperty(property);
        if (iriPrefix == null) {
            // An unknown or unsupported prefix is specified.
            return null;
        }
        final String reference = extractReferenceFromProperty(property);
        return iriPrefix + reference;
    }

    private boolean containedInList(String iri, String list) {
        // Tokens are split on whitespace, expanded, and compared as whole strings; a null list
        // means no match.
        if (list != null) {
            final String[] propertyValues = list.split("\\s+");
            for (String property : propertyValues) {
                final String propertyIRI = expandPropertyToIRI(property);
                if (propertyIRI == null) {
                    // We ignore this property
                    continue;
                }
                if (propertyIRI.contentEquals(iri)) {
                    return true;
                }
            }
        }
        return false;
    }


    private String getValueFromItemrefProperties(String iri, String list) {
        // The dash lets a token such as "rendition:spread-landscape", expanded under the rendition
        // IRI, match iri RENDITION_IRI_PREFIX + "spread" and return "landscape". The first
        // matching token wins, and null means none matched.
        iri += '-';
        if (list == null) { return null; }
        final String[] propertyValues = list.split("\\s+");
        for (String property : propertyValues) {
            final String propertyIRI = expandPropertyToIRI(property);
            if (propertyIRI == null) {
                // We ignore this property
                continue;
            }
            if (propertyIRI.startsWith(iri)) {
                return propertyIRI.substring(iri.length());
            }
        }
        return null;
    }

    //@section getter
    public List<OPFItemRef> getSpaineDefault() {
        // Builds a new list in spine order, keeping only references whose fallback chain reaches a
        // supported media type. JSON entries that are not jpeg or bmp have an empty media type and
        // so are left out.
        List<OPFItemRef> result = new ArrayList<OPFItemRef>();

        for (OPFItemRef ref : mSpine) {
            final OPFItem rawItem = getFallbackItem(ref);
            if (rawItem == null) {
                continue;
            }
            result.add(ref);
        }
        return result;
    }

    public OPFItemRef getTOC() {
        return mToc;
    }

    public OPFItem getNavigationDocumentItem() {
        return mNav;
    }

    public OPFItem getRichNavigationDocumentItem() {
        // Set only when the root object has "rich-navigation-path"; otherwise null.
        return mRichNav;
    }

    public PageProgressionDirection getPageProgressionDirection() {
        return mPageProgressionDirection;
    }
    //@endsection

    //@section spine convenient method

    /**
     * Returns the index of the first linear spine item in the list.
     *
     * @return spine index to start, or 0 if no linear spine item exists.
     */
    public static int getStartSpineIndex(List<OPFItemRef> list) {
        // The index counts positions in the list passed in, so for a list from getSpaineDefault it
        // is an index into that filtered list; for linear flags false and true it returns 1.
        int result = 0;

        for (OPFItemRef ref : list) {
            if (ref.mIsLinear) {
                return result;
            }
            result ++;
        }
        return 0;
    }
    //@endsection

    //@section item
    public OPFItem getItem(OPFItemRef ref) {
        // Looks the id up directly without following fallbacks, so the item may have an
        // unsupported media type; the result is null when the id is absent.
        return mManifest.get(ref.mIdref);
    }

    public String getDefalutTitle() {
        return mDefaultTitle;
    }

    public String[] getCreators() {
        return mCreators;
    }

    public Date getDefaultDate() {
        return mDefaultDate;
    }

    public String[] getLanguages() {
        return mLanguages;
    }

    /**
     * Returns the EBPAJ Guide item.
     *
     * @return guide item, or null if not set.
     */
    public String getEBPAJGuide() {
        return mEBPAJGuide;
    }

    /**
     * Returns the EBPAJ Guide item version.
     *
     * @return guide version, or null if not set.
     */
    public String getEBPAJGuideVersion() {
        return mEBPAJGuideVersion;
    }

    public OPFItem getFallbackItem(OPFItemRef ref) {
        return getFallbackItem(ref.mIdref);
    }

    public OPFItem getFallbackItem(String idref) {
        // Returns the first item along the chain whose media type is supported, or null; the
        // iterator's seen-id set ensures the loop ends even on a cyclic chain.
        final FallbackChainIterator iter = new FallbackChainIterator(idref);
        while (iter.hasNext()) {
            final OPFItem item = iter.next();
            if (isSupportType(item.getMediaType())) {
                return item;
            }
        }
        return null;
    }

    public Iterator<OPFItem> getFallbackChain(String idref) {
        // The iterator returns null from next() once exhausted and rejects remove().
        return new FallbackChainIterator(idref);
    }

    public boolean hasCircularFallbackChain(String idref) {
        // Walks the chain to its end so that the iterator's last-step cycle flag is final before
        // it is read.
        final FallbackChainIterator iter = new FallbackChainIterator(idref);
        while (iter.hasNext()) {
            iter.next();
        }
        return iter.hasFoundCycle();
    }

    public OPFItemRef findItemRefByHref(String href) {
        // Searches only the filtered spine, comparing hrefs by exact string equality against every
        // item in each chain, and returns the first spine reference that matches.
        final List<OPFItemRef> spines = getSpaineDefault();
        for (OPFItemRef ref : spines) {
            final OPFItem item = findItemByHref(ref, href);
            if (item != null) {
                return ref;
            }
        }
        return null;
    }

    private boolean isSupportType(String mediaType) {
        // Exact, case-sensitive comparisons; "application/comic", which parseContents assigns to
        // jpeg and bmp entries, is accepted here.
        return mediaType.equals("application/xhtml+xml")
            || mediaType.equals("application/x-dtbook+xml")
            || mediaType.equals("text/x-oeb1-document")
            || mediaType.equals("application/comic")
            || mediaType.equals("application/advertisement")
            || isImageType(mediaType);
    }

    private boolean isImageType(String mediaType) {
        // JSON jpeg entries carry "application/comic", not "image/jpeg", so this test is false for
        // them.
        return mediaType.equals("image/jpeg")
            || mediaType.equals("image/png")
            || mediaType.equals("image/gif")
            || mediaType.equals("image/svg+xml");
    }

    private OPFItem findItemByHref(OPFItemRef ref, String href) {
        // Unlike getFallbackItem, this checks every item in the chain, supported or not.
        final FallbackChainIterator iter = new FallbackChainIterator(ref.mIdref);
        while (iter.hasNext()) {
            final OPFItem item = iter.next();
            if (item.getHref().equals(href)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Tried from the most detailed pattern to the least detailed, so a string with a time part is
     * matched by a pattern that keeps the time before a shorter pattern can match its date prefix.
     */
    private static final DateFormat[] mDataFormats = {
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH"),
        new SimpleDateFormat("yyyy-MM-dd"),
        new SimpleDateFormat("yyyy-MM"),
        new SimpleDateFormat("yyyy")
    };

    private Date parseDataString(String input) {
        // DateFormat.parse(String) need not consume the whole input, so the first pattern that
        // parses a prefix wins and any trailing text is ignored; null means no pattern matched.
        for (DateFormat format : mDataFormats) {
            try {
                return format.parse(input);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }


    //@endsection

    //@section access meta
    /**
     * Returns the list of property values for the specified meta property.
     *
     * @param property the property name to find.
     * @return the list of property values or null if it cannot be found.
     */
    public List<String> getAccessMetaProperties(String property) {
        // Returns the stored list itself, or null when the property has no entry.
        return mAccessMetaProperties.get(property);
    }

    /**
     * Returns the list of supported prefixes.
     *
     * @return the list of supported prefixes.
     */
    public Map<String, String> getSupportedPrefixes() {
        // This is the live prefix map, so changes made by a caller affect later property
        // expansion.
        return mPrefixes;
    }
    //@endsection
}
