/*
 * Reads an EPUB OPF package document from a stream with one SAX pass and keeps its metadata,
 * manifest items, spine entries, navigation items and layout hints for later queries. The
 * constructor chains many small handlers under one ChainedHandler, so every parse event reaches
 * every handler in the order they were added. Handlers write straight into this object's fields,
 * so package-level metadata must be read before the spine is. Each itemref gets a SpreadLayoutSpec
 * that is resolved when the itemref is seen, from its own properties, the package metadata and
 * defaults. After parsing, the query methods read the stored maps and lists and walk fallback
 * chains through FallbackChainIterator.
 */
package com.talbeza.util.epub;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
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

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.talbeza.util.epub.SpreadLayoutSpec.AccessOrientation;
import com.talbeza.util.epub.SpreadLayoutSpec.AccessScroll;
import com.talbeza.util.epub.SpreadLayoutSpec.DeviceOrientation;
import com.talbeza.util.epub.SpreadLayoutSpec.PageSide;
import com.talbeza.util.epub.SpreadLayoutSpec.PageSpread;
import com.talbeza.util.epub.SpreadLayoutSpec.RenditionLayout;
import com.talbeza.util.epub.SpreadLayoutSpec.RenditionSpread;

/**
 * All state is filled during construction. Except for the maps exposed by getSupportedPrefixes,
 * there is no public way to change it afterwards.
 */
public class OPFPackageDocument {

    /**
     * One manifest item. It is created only when id, media-type and href are all present, so
     * getMediaType and getHref are non-null for parsed items, while getFallback may be null.
     */
    static public class OPFItem {
        private final String mId;
        private final String mMediaType;
        private final String mHref;
        private final String mFallback;

        public OPFItem(String id, String mediaType, String href, String fallback) {
            mId = id;
            mMediaType = mediaType;
            mHref = href;
            mFallback = fallback;
        }
        public String getId() {
            return mId;
        }
        public String getMediaType() {
            return mMediaType;
        }
        public String getHref() {
            return mHref;
        }
        public String getFallback() {
            return mFallback;
        }
    }

    /**
     * One spine itemref, pointing to a manifest id through idref. The parser fills in linearity
     * and a resolved layout spec.
     */
    static public class OPFItemRef {
        private final String mId;
        private final String mIdref;
        private final boolean mIsLinear;
        private final SpreadLayoutSpec mSpreadLayoutSpec;

        /**
         * With this short form the ref counts as non-linear and uses SpreadLayoutSpec.DEFAULT.
         * This differs from the spine parser, which treats a missing linear attribute as linear.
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

        public String getId() {
            return mId;
        }

        public String getIdref() {
            return mIdref;
        }

        public boolean getIsLinear() {
            return mIsLinear;
        }

        public SpreadLayoutSpec getSpreadLayoutSpec() {
            return mSpreadLayoutSpec;
        }
    }

    /**
     * Fans each SAX callback out to every registered handler in insertion order. A handler that
     * throws SAXException stops the callback for the handlers after it.
     */
    private static class ChainedHandler extends DefaultHandler {

        /**
         * Order matters: handlers whose startElement work depends on state set by another handler
         * for the same event must come later in this list.
         */
        List<DefaultHandler> mHandlerChain = new ArrayList<DefaultHandler>();

        private void add(DefaultHandler handler) {
            mHandlerChain.add(handler);
        }

        // 外部エンティティは読み込まない
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            // Any external entity the document references resolves to empty input, so the parser
            // reads nothing beyond the given stream.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            for(DefaultHandler handler : mHandlerChain) {
                handler.characters(ch, start, length);
            }
        }

        @Override
        public void endDocument() throws SAXException {
            for(DefaultHandler handler : mHandlerChain) {
                handler.endDocument();
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            for(DefaultHandler handler : mHandlerChain) {
                handler.endElement(uri, localName, qName);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            for(DefaultHandler handler : mHandlerChain) {
                handler.startDocument();
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            for(DefaultHandler handler : mHandlerChain) {
                handler.startElement(uri, localName, qName, attributes);
            }
        }
    }

    /**
     * Collects the text of elements with a given local name, whatever their namespace, and passes
     * the trimmed text to onFindCharactors once the element closes.
     */
    private static abstract class SimpleCharactorsHandler extends DefaultHandler {

        /**
         * Compared against localName, which the parser fills because the factory is
         * namespace-aware. So both dc:title and an unprefixed title match "title".
         */
        private final String mTagName;
        private boolean mIsActive;
        /**
         * Non-null only while a matching element is open. It doubles as the "currently collecting"
         * flag.
         */
        private StringBuffer mBuffer;

        private SimpleCharactorsHandler(String tagName) {
            mTagName = tagName;
            mIsActive = true;
        }

        public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (!mIsActive) {
                return;
            }

            // A nested element with the same name does not restart the buffer. Its text joins the
            // outer one, and the first matching end tag flushes the text.
            if (localName.equals(mTagName)) {
                if (mBuffer == null) {
                    mBuffer = new StringBuffer();
                }
            }
        }

        /**
         * Text of any child elements inside the matched element is appended as well.
         */
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (mBuffer == null) {
                return;
            }

            mBuffer.append(ch, start, length);
        }

        public void endElement (String uri, String localName, String qName) throws SAXException {
            if (localName.equals(mTagName)) {
                if (mBuffer != null) {
                    // Only space, newline, carriage return and tab are trimmed from both ends, so
                    // "  Foo\n" becomes "Foo". Inner whitespace is kept.
                    String value = mBuffer.toString();
                    // 前後の空白は取り除く
                    value = value.replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", "");
                    onFindCharactors(value);
                    mBuffer = null;
                }
            }
        }

        /**
         * Stops new elements from starting a capture. A capture already in progress still
         * completes. Handlers that call this keep only the first match.
         */
        protected void deactivate() {
            mIsActive = false;
        }

        abstract protected void onFindCharactors(String charactors);
    }

    /**
     * Captures the text of meta elements whose property attribute expands to exactly the given
     * full IRI. For example, property="rendition:layout" expands through the built-in "rendition"
     * prefix to RENDITION_IRI_PREFIX + "layout". A bare "layout" expands to DEFAULT_IRI_PREFIX +
     * "layout" and does not match.
     */
    private abstract class MetaPropertyHandler extends SimpleCharactorsHandler {
        private final String mProperty;

        public MetaPropertyHandler(String property) {
            super("meta");
            mProperty = property;
        }
        @Override
        public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
            String property = attributes.getValue("property");
            if (property == null) {
                return;
            }
            // A null result means the prefix is neither built in nor declared on the package
            // element, so the element is ignored.
            String propertyIRI = expandPropertyToIRI(property);
            if (propertyIRI == null) {
                return;
            }
            if (propertyIRI.contentEquals(mProperty)) {
                super.startElement(uri, localName, qName, attributes);
            }
        }
    }

    /**
     * Captures every meta element whose property prefix resolves to either the
     * ACCESS_LAYOUT_IRI_PREFIX or the ACCESS_MEDIA_IRI_PREFIX vocabulary, and reports the name
     * after the colon along with the text.
     */
    private abstract class ACCESSMetaPropertyHandler extends SimpleCharactorsHandler {
        public ACCESSMetaPropertyHandler() {
            super("meta");
        }
        /**
         * Holds the property name of the element most recently started, without its prefix.
         * onFindCharactors clears it.
         */
        String mProperty = null;

        @Override
        public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
            String property = attributes.getValue("property");
            if (property == null) {
                return;
            }
            // This is set for any element with a property attribute, even one that is then
            // rejected. A later matching meta overwrites it before its own text arrives. Because
            // the prefix is dropped, "access:scroll" yields the key "scroll".
            mProperty = extractReferenceFromProperty(property);
            String prefixIRI = extractIRIFromProperty(property);
            if (prefixIRI == null) {
                return;
            }
            // The built-in "access" prefix resolves to the layout vocabulary. The media vocabulary
            // is reached only if the package element's prefix attribute declares a prefix for it.
            if (prefixIRI.contentEquals(ACCESS_LAYOUT_IRI_PREFIX)
                    || prefixIRI.contentEquals(ACCESS_MEDIA_IRI_PREFIX)) {
                super.startElement(uri, localName, qName, attributes);
            }
        }

        @Override
        protected void onFindCharactors(String charactors) {
            if (mProperty == null) {
                return;
            }
            onFindProperty(mProperty, charactors);
            mProperty = null;
        }

        abstract protected void onFindProperty(String property, String charactors);
    }

    /**
     * Walks a fallback chain through the manifest, starting at the item with the root id,
     * following each item's fallback id and stopping at a missing id, a null fallback or a
     * repeated id.
     */
    private class FallbackChainIterator implements Iterator<OPFItem> {

        private final Set<String> mSeenIds = new HashSet<String>();

        private boolean mHasFoundCycle;

        private OPFItem mNextItem;

        /**
         * If the root id is not in the manifest, the chain is empty from the start.
         */
        private FallbackChainIterator(String rootIdRef) {
            mSeenIds.add(rootIdRef);
            mHasFoundCycle = false;
            mNextItem = mManifest.get(rootIdRef);
        }

        public boolean hasNext() {
            return mNextItem != null;
        }

        /**
         * Returns null instead of throwing once the chain is exhausted.
         */
        public OPFItem next() {
            OPFItem next = mNextItem;

            if (next == null) {
                return null;
            }

            // For a chain a→b→a, the first call returns a and queues b. The second returns b,
            // finds a already seen, sets the cycle flag and ends the chain.
            String nextId = next.mFallback;

            // 無限ループ対策
            mHasFoundCycle = mSeenIds.contains(nextId);

            // The cycle flag is recomputed on every call, so after the chain is exhausted it tells
            // whether the chain ended on a repeated id rather than a null or missing one.
            if (nextId == null || mHasFoundCycle) {
                mNextItem = null;
            } else {
                // A fallback id that is not in the manifest yields null here, which ends iteration
                // at the next hasNext.
                mNextItem = mManifest.get(nextId);
                mSeenIds.add(nextId);
            }
            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Meaningful only after the iterator has been run to the end, as hasCircularFallbackChain
         * does.
         */
        public boolean hasFoundCycle() {
            return mHasFoundCycle;
        }
    }

    public static final String DEFAULT_IRI_PREFIX = "http://idpf.org/epub/vocab/package/#";
    public static final String SONY_LAYOUT_IRI_PREFIX = "http://xmlns.sony.net/e-book/prs/layoutoptions/";
    public static final String RENDITION_IRI_PREFIX = "http://www.idpf.org/vocab/rendition/#";
    public static final String RENDITION_IRI_PREFIX_IGNORABLE = "http://www.idpf.org/vocab/rendition/";
    public static final String EBPAJ_IRI_PREFIX = "http://www.ebpaj.jp/";
    public static final String ACCESS_LAYOUT_IRI_PREFIX = "http://www.access-company.com/2012/layout#";
    public static final String ACCESS_MEDIA_IRI_PREFIX = "http://www.access-company.com/2014/media#";

    /**
     * When this is false, addSonyLayoutHandler is never called, so every mSonyLayout field keeps
     * its initial value.
     */
    public static final boolean SUPPORT_SONY_EXTENSION = false;

    /**
     * Maps a prefix to its IRI. It starts with built-in entries, and the package element's prefix
     * attribute may add to or replace them during parsing.
     */
    private final Map<String, String> mPrefixes = new HashMap<String, String>();

    // Metadata
    private String mDefaultTitle;
    /**
     * Empty until the end of the document is reached. The creator and language handlers convert
     * their collected lists into these arrays only in endDocument.
     */
    private String[] mCreators = {};
    private Date mDefaultDate;
    private String[] mLanguages = {};

    private String mEBPAJGuide = null;
    private String mEBPAJGuideVersion = null;

    /**
     * Keyed by item id. A duplicate id replaces the earlier item.
     */
    private final Map<String, OPFItem> mManifest = new HashMap<String, OPFPackageDocument.OPFItem> ();

    private OPFItemRef mToc = null;
    private OPFItem mNav = null;

    private OPFItem mRichNav = null;

    /**
     * Itemrefs in document order, including those with no supported item in their fallback chain.
     * getSpaineDefault filters those out.
     */
    private final List<OPFItemRef> mSpine = new ArrayList<OPFItemRef>();
    private PageProgressionDirection mPageProgressionDirection = null;

    /**
     * Package-level layout values from meta elements. They stay UNDEFINED unless a matching meta
     * is found, and they serve as the middle tier when each itemref's spec is resolved.
     */
    private DeviceOrientation mRenditionOrientation = DeviceOrientation.UNDEFINED;
    private RenditionLayout mRenditionLayout = RenditionLayout.UNDEFINED;
    private RenditionSpread mRenditionSpread = RenditionSpread.UNDEFINED;
    private AccessScroll mAccessScroll = AccessScroll.UNDEFINED;
    private AccessOrientation mAccessOrientation = AccessOrientation.UNDEFINED;

    /**
     * Values from the alternate layout vocabulary. They are written only by handlers that
     * addSonyLayoutHandler registers.
     */
    private DeviceOrientation mSonyLayoutOrientation = DeviceOrientation.UNDEFINED;
    private PageSpread mSonyLayoutPageSpread = PageSpread.AUTO;
    private boolean mIsSonyLayoutFixedLayout = false;
    private boolean mIsSonyLayoutOverflowScroll = false;
    private String mSonyLayoutViewport = null;

    /**
     * Maps each property name, with its prefix dropped, to every value seen for it, in document
     * order.
     */
    private final Map<String, List<String>> mAccessMetaProperties = new HashMap<String, List<String>>();

    /**
     * Parses the whole stream and closes it. A SAXException is swallowed, so malformed input
     * leaves whatever state was gathered before the error. An IOException from reading still
     * propagates after the stream is closed.
     */
    public OPFPackageDocument (InputStream is) throws IOException {
        mPrefixes.put("dcterms", "http://purl.org/dc/terms/");
        mPrefixes.put("epubsc", "http://idpf.org/epub/vocab/sc/#");
        mPrefixes.put("marc", "http://id.loc.gov/vocabulary/");
        mPrefixes.put("media", "http://www.idpf.org/epub/vocab/overlays/#");
        mPrefixes.put("onix", "http://www.editeur.org/ONIX/book/codelists/current.html#");
        mPrefixes.put("rendition", "http://www.idpf.org/vocab/rendition/#");
        mPrefixes.put("schema", "http://schema.org/");
        mPrefixes.put("xsd", "http://www.w3.org/2001/XMLSchema#");
        // これらは組み込み
        mPrefixes.put("access", "http://www.access-company.com/2012/layout#");

        // The built-in prefixes are registered before this check, but a null stream still fails
        // here before any parsing starts.
        if (is == null) {
            throw new NullPointerException();
        }

        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness is required: every handler here matches on localName, which is
            // filled only in this mode.
            parserFactory.setNamespaceAware(true);
            SAXParser saxParser = parserFactory.newSAXParser();

            ChainedHandler handler = new ChainedHandler();


            // Registered first, so prefixes declared on the package element are in the map before
            // any later element is expanded.
            handler.add(
                    new DefaultHandler() {
                        @Override
                        public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
                            if (localName.equals("package")) {
                                String prefixValue = attributes.getValue("prefix");
                                parsePrefixes(prefixValue);
                            }
                        }
                    }
                    );

            // Only the first title's text is kept, because deactivate blocks later title elements.
            handler.add(
                    new SimpleCharactorsHandler("title") {
                        @Override
                        protected void onFindCharactors(String charactors) {
                            mDefaultTitle = charactors;
                            deactivate();
                        }
                    });

            // Every creator is collected in document order and published at endDocument. Passing
            // the empty mCreators array to toArray makes it allocate a correctly sized new array.
            handler.add(
                    new SimpleCharactorsHandler("creator") {
                        private List<String> mCreatorTmpList = new ArrayList<String>();
                        @Override
                        protected void onFindCharactors(String charactors) {
                            mCreatorTmpList.add(charactors);
                        }

                        @Override
                        public void endDocument() throws SAXException {
                            mCreators = mCreatorTmpList.toArray(mCreators);
                        }
                    }
                    );

            // Only the first date element is used. A value that none of the formats can read
            // leaves mDefaultDate null.
            handler.add(
                    new SimpleCharactorsHandler("date") {
                        @Override
                        protected void onFindCharactors(String charactors) {
                            mDefaultDate = parseDataString(charactors);
                            deactivate();
                        }
                    }
                    );

            handler.add(
                    new SimpleCharactorsHandler("language") {
                        private List<String> mLanguageTmpList = new ArrayList<String>();
                        @Override
                        protected void onFindCharactors(String charactors) {
                            mLanguageTmpList.add(charactors);
                        }
                        @Override
                        public void endDocument() throws SAXException {
                            mLanguages = mLanguageTmpList.toArray(mLanguages);
                        }
                    }
                    );

            // Only description elements whose id attribute is exactly "ebpaj-guide" are captured.
            // With several of them, the last one wins.
            handler.add(
                    new SimpleCharactorsHandler("description") {
                        @Override
                        protected void onFindCharactors(String charactors) {
                            mEBPAJGuide = charactors;
                        }

                        @Override
                        public void startElement(String uri, String localName, String qName,
                                Attributes attributes) throws SAXException {
                            String id = attributes.getValue("id");
                            if (id == null) {
                                return;
                            }
                            if (id.equals("ebpaj-guide")) {
                                super.startElement(uri, localName, qName, attributes);
                            }
                        }
                    }
                    );

            // The meta handlers below set package-level values. With repeated metas, the last one
            // wins.
            handler.add(
                    new MetaPropertyHandler(RENDITION_IRI_PREFIX + "layout") {
                        @Override
                        protected void onFindCharactors(String charactors) {
                            mRenditionLayout = RenditionLayout.convert(charactors);
                        }
                    }
                    );

            handler.add(
                    new MetaPropertyHandler(RENDITION_IRI_PREFIX + "spread") {
                        @Override
                        protected void onFindCharactors(String charactors) {
                            mRenditionSpread = RenditionSpread.convert(charactors);
                        }
                    }
                    );

            handler.add(
                    new MetaPropertyHandler(EBPAJ_IRI_PREFIX + "guide-version") {
                        @Override
                        protected void onFindCharactors(String charactors) {
                            mEBPAJGuideVersion = charactors;
                        }
                    }
                    );

            handler.add(
                    new MetaPropertyHandler(ACCESS_LAYOUT_IRI_PREFIX + "scroll") {
                        @Override
                        protected void onFindCharactors(String charactors) {
                            mAccessScroll = AccessScroll.convert(charactors);
                        }
                    }
                    );

            handler.add(
                    new MetaPropertyHandler(ACCESS_LAYOUT_IRI_PREFIX + "orientation") {
                        @Override
                        protected void onFindCharactors(String charactors) {
                            mAccessOrientation = AccessOrientation.convert(charactors);
                        }
                    }
                    );

            handler.add(
                    new MetaPropertyHandler(RENDITION_IRI_PREFIX + "orientation") {
                        @Override
                        protected void onFindCharactors(String charactors) {
                            mRenditionOrientation = DeviceOrientation.convert(charactors);
                        }
                    }
                    );

            // Stores every matching property value in mAccessMetaProperties, appending to an
            // existing list instead of replacing it.
            handler.add(
                    new ACCESSMetaPropertyHandler() {
                        @Override
                        protected void onFindProperty(String property, String charactors) {
                            List<String> value;
                            if (mAccessMetaProperties.containsKey(property)) {
                                value = mAccessMetaProperties.get(property);
                            } else {
                                value = new ArrayList<String>();
                            }
                            value.add(charactors);
                            mAccessMetaProperties.put(property, value);
                        }
                    }
                    );

            // Manifest
            handler.add(
                    new DefaultHandler() {
                        @Override
                        public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
                            // Items that lack an id, media-type or href are skipped entirely, so
                            // they can never be fallback targets.
                            if (localName.equals("item")) {
                                String id = attributes.getValue("id");
                                String mediaType = attributes.getValue("media-type");
                                String href = attributes.getValue("href");
                                String fallback = attributes.getValue("fallback");

                                if (!(id == null | mediaType == null | href == null)) {
                                    OPFItem item = new OPFItem(id, mediaType, href, fallback);
                                    mManifest.put(id, item);

                                    String properties = attributes.getValue("properties");

                                    // The checks form an else-if chain, so an item listing both
                                    // properties becomes only the nav item. For each role, the
                                    // last qualifying item wins.
                                    if (containedInList(DEFAULT_IRI_PREFIX + "nav", properties)) {
                                        mNav = item;
                                    }
                                    else if (containedInList(ACCESS_LAYOUT_IRI_PREFIX + "metadata", properties)) {
                                        mRichNav = item;
                                    }
                                }
                            }
                        }
                    }
                    );

            // Spine
            handler.add(
                    new DefaultHandler() {
                        @Override
                        public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
                            // Itemrefs without idref are dropped. Those whose target is missing or
                            // unsupported are still kept, with a null item passed to the layout
                            // spec.
                            if (localName.equals("itemref")) {
                                String id = attributes.getValue("id");
                                String idref = attributes.getValue("idref");
                                String linear = attributes.getValue("linear");
                                String properties = attributes.getValue("properties");

                                boolean isLinear;
                                // Read at each itemref, so it reflects the viewport meta only if
                                // that meta came earlier in the document.
                                String viewport = mSonyLayoutViewport;

                                // A missing linear attribute or "yes" means linear. Any other
                                // value, including "no" or a misspelling, means non-linear.
                                if (linear == null || linear.equals("yes")) {
                                    isLinear = true;
                                } else {
                                    isLinear = false;
                                }

                                if (idref != null) {
                                    ViewportProperties viewportProperties  = null;
                                    if (viewport != null) {
                                        viewportProperties = ViewportProperties.parse(viewport);
                                    }
                                    // mManifestへの登録が完了してから呼ぶ必要がある
                                    OPFItem item = getFallbackItem(idref);
                                    // The spec is computed now from the package-level fields set
                                    // so far, so layout metas that appear after the spine would
                                    // not affect it.
                                    SpreadLayoutSpec spreadLayoutSpec = createSpreadLayoutSpec(properties, item, viewportProperties);
                                    OPFItemRef ref = new OPFItemRef(id, idref, isLinear, spreadLayoutSpec);

                                    mSpine.add(ref);
                                }
                            }
                        }
                    }
                    );

            // spine@toc
            handler.add(
                    new DefaultHandler() {
                        @Override
                        public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
                            // The TOC reference uses the two-argument OPFItemRef constructor, so
                            // it has a null id and counts as non-linear.
                            if (localName.equals("spine")) {
                                String idref = attributes.getValue("toc");

                                if (idref != null) {
                                    mToc = new OPFItemRef(null, idref);
                                }

                                String direction = attributes.getValue("page-progression-direction");

                                if (direction != null) {
                                    // Values other than exactly "ltr" or "rtl" store null, just as
                                    // when the attribute is absent.
                                    mPageProgressionDirection = stringToPageProgressionDirection(direction);
                                }
                            }
                        }

                        private PageProgressionDirection stringToPageProgressionDirection(String s) {
                            if (s.equals("ltr")) {
                                return PageProgressionDirection.LEFT_TO_RIGHT;
                            }
                            if (s.equals("rtl")) {
                                return PageProgressionDirection.RIGHT_TO_LEFT;
                            }
                            return null;
                        }
                    }
                    );

            // Added after the spine handler, so within a single event these handlers run after it.
            if (SUPPORT_SONY_EXTENSION) {
                addSonyLayoutHandler(handler);
            }

            saxParser.parse(is, handler);

        } catch (ParserConfigurationException e) {
            // Failing to create a parser is treated as a broken runtime rather than bad input, so
            // it is raised as an Error.
            throw new Error(e);
        } catch (SAXException e) {
            // OPF is invalid
        } finally {
            is.close();
        }
    }

    /**
     * Registers handlers for the alternate layout vocabulary. They set the mSonyLayout fields that
     * createSpreadLayoutSpec and the spine handler read.
     */
    private void addSonyLayoutHandler(ChainedHandler handler) {
        handler.add(
                new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "orientation") {
                    @Override
                    protected void onFindCharactors(String charactors) {
                        mSonyLayoutOrientation = DeviceOrientation.convert(charactors);
                    }
                }
                );

        handler.add(
                new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "page-spread") {
                    @Override
                    protected void onFindCharactors(String charactors) {
                        mSonyLayoutPageSpread = PageSpread.convertSonyLayout(charactors);
                    }
                }
                );

        handler.add(
                new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "fixed-layout") {
                    @Override
                    protected void onFindCharactors(String charactors) {
                        mIsSonyLayoutFixedLayout = Boolean.parseBoolean(charactors);
                    }
                }
                );

        handler.add(
                new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "overflow-scroll") {
                    @Override
                    protected void onFindCharactors(String charactors) {
                        mIsSonyLayoutOverflowScroll = Boolean.parseBoolean(charactors);
                    }
                }
                );

        handler.add(
                new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "viewport") {
                    @Override
                    protected void onFindCharactors(String charactors) {
                        mSonyLayoutViewport = charactors;
                    }
                }
                );
    }

    /**
     * Left is checked before right, and right before center, so an itemref that lists several
     * sides gets the first match in that order. Without prefixes, page-spread-left and
     * page-spread-right expand under DEFAULT_IRI_PREFIX, while center needs the rendition prefix.
     */
    private PageSide getPageSideFromProperties(String properties) {
        if (containedInList(DEFAULT_IRI_PREFIX + "page-spread-left", properties)) {
            return PageSide.LEFT;
        }
        else if (containedInList(DEFAULT_IRI_PREFIX + "page-spread-right", properties)) {
            return PageSide.RIGHT;
        }
        else if (containedInList(RENDITION_IRI_PREFIX + "page-spread-center", properties)) {
            return PageSide.CENTER;
        }
        return PageSide.DEFAULT;
    }

    /**
     * The itemref's own orientation wins, then the package-level rendition meta, then the
     * alternate layout meta. If none is set, the result is BOTH. For example, properties
     * "rendition:orientation-landscape" pass "landscape" to DeviceOrientation.convert.
     */
    private DeviceOrientation getOrientationFromProperties(String properties) {
        DeviceOrientation orientation = DeviceOrientation.convert(
                getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "orientation", properties)
                );
        if (orientation != DeviceOrientation.UNDEFINED) {
            return orientation;
        }

        if (mRenditionOrientation != DeviceOrientation.UNDEFINED) {
            return mRenditionOrientation;
        }

        if (mSonyLayoutOrientation != DeviceOrientation.UNDEFINED) {
            return mSonyLayoutOrientation;
        }

        return DeviceOrientation.BOTH;
    }

    /**
     * The same three-tier resolution is used by the layout, spread, scroll and orientation getters
     * below: the itemref property first, then the package-level meta field, then the caller's
     * default.
     */
    private RenditionLayout getRenditionLayoutFromProperties(String properties, RenditionLayout defaultLayout) {
        RenditionLayout renditionLayout = RenditionLayout.convert(
                getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "layout", properties)
                );
        if (renditionLayout != RenditionLayout.UNDEFINED) {
            return renditionLayout;
        }

        if (mRenditionLayout != RenditionLayout.UNDEFINED) {
            return mRenditionLayout;
        }

        return defaultLayout;
    }

    private RenditionSpread getRenditionSpreadFromProperties(String properties, RenditionSpread defaultSpread) {
        RenditionSpread renditionSpread = RenditionSpread.convert(
                getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "spread", properties)
                );
        if (renditionSpread != RenditionSpread.UNDEFINED) {
            return renditionSpread;
        }

        if (mRenditionSpread != RenditionSpread.UNDEFINED) {
            return mRenditionSpread;
        }

        return defaultSpread;
    }

    private AccessScroll getAccessScrollFromProperties(String properties, AccessScroll defaultScroll) {
        AccessScroll accessScroll = AccessScroll.convert(
                getValueFromItemrefProperties(ACCESS_LAYOUT_IRI_PREFIX + "scroll", properties)
                );
        if (accessScroll != AccessScroll.UNDEFINED) {
            return accessScroll;
        }

        if (mAccessScroll != AccessScroll.UNDEFINED) {
            return mAccessScroll;
        }

        return defaultScroll;
    }

    private AccessOrientation getAccessOrientationFromProperties(String properties, AccessOrientation defaultOrientation) {
        AccessOrientation accessOrientation = AccessOrientation.convert(
                getValueFromItemrefProperties(ACCESS_LAYOUT_IRI_PREFIX + "orientation", properties)
                );
        if (accessOrientation != AccessOrientation.UNDEFINED) {
            return accessOrientation;
        }

        if (mAccessOrientation != AccessOrientation.UNDEFINED) {
            return mAccessOrientation;
        }

        return defaultOrientation;
    }

    /**
     * When overflow scrolling is set, the defaults become pre-paginated, no spread, scroll both
     * and orientation both. Itemref properties and package metas can still override each one.
     */
    private SpreadLayoutSpec createSpreadLayoutSpec(String properties, OPFItem item, ViewportProperties viewportProperties) {
        if (mIsSonyLayoutOverflowScroll) {
            return createDefaultSpreadLayoutSpec(properties, viewportProperties, RenditionLayout.PREPAGINATED, RenditionSpread.NONE, AccessScroll.BOTH, AccessOrientation.BOTH);
        }

        // Without other hints the defaults are reflowable, auto spread, no scrolling and both
        // orientations. The checks below only change the layout default.
        RenditionLayout defaultLayout = RenditionLayout.REFLOWABLE;
        RenditionSpread defaultSpread = RenditionSpread.AUTO;

        AccessScroll defaultScroll = AccessScroll.NONE;
        AccessOrientation defaultOrientation = AccessOrientation.BOTH;

        // 画像等のリフローできないコンテンツのサポートは優先で対応
        if (viewportProperties != null && (viewportProperties.getWidth() > 0 || viewportProperties.getHeight() > 0)) {
            // A positive viewport width or height makes the default pre-paginated first. An image
            // item is the next reason, and the fixed-layout flag is the last.
            defaultLayout = RenditionLayout.PREPAGINATED;
        } else if (item != null && isImageType(item.getMediaType())) {
            defaultLayout = RenditionLayout.PREPAGINATED;
        } else if (mIsSonyLayoutFixedLayout) {
            defaultLayout = RenditionLayout.PREPAGINATED;
        }

        // FULL means no spread and DOUBLE means a two-page spread. AUTO keeps the AUTO default.
        switch (mSonyLayoutPageSpread) {
        case FULL:
            defaultSpread = RenditionSpread.NONE;
            break;
        case DOUBLE:
            defaultSpread = RenditionSpread.BOTH;
            break;
        case AUTO:
            // default
            break;
        }

        return createDefaultSpreadLayoutSpec(properties, viewportProperties,
                defaultLayout, defaultSpread, defaultScroll, defaultOrientation);
    }

    /**
     * Resolves each layout dimension independently from the same properties string.
     */
    private SpreadLayoutSpec createDefaultSpreadLayoutSpec (String properties,
            ViewportProperties viewportProperties, RenditionLayout defaultLayout, RenditionSpread defaultSpread, AccessScroll defaultScroll, AccessOrientation defaultOrientation) {
        PageSide pageSide = getPageSideFromProperties(properties);
        DeviceOrientation orientation = getOrientationFromProperties(properties);
        RenditionLayout renditionLayout = getRenditionLayoutFromProperties(properties, defaultLayout);
        RenditionSpread renditionSpread = getRenditionSpreadFromProperties(properties, defaultSpread);
        AccessScroll accessScroll = getAccessScrollFromProperties(properties, defaultScroll);
        AccessOrientation accessOrientation = getAccessOrientationFromProperties(properties, defaultOrientation);

        // The raw package-level mRenditionLayout is passed in as well as the resolved per-item
        // layout, so the spec can tell an explicit book-wide setting from a derived one.
        return new SpreadLayoutSpec (mSonyLayoutPageSpread, pageSide, orientation, viewportProperties, renditionLayout, renditionSpread, accessScroll, accessOrientation, mRenditionLayout);
    }

    // rendition の旧URIは登録せず、組み込みのURIを使う
    private boolean isIgnorablePrefixAndUri(String prefix, String uri)
    {
        // Returns false only when "rendition" is declared with RENDITION_IRI_PREFIX_IGNORABLE,
        // which lacks the trailing '#'. parsePrefixes then skips the pair, and the built-in
        // rendition mapping stays.
        if (prefix.equals("rendition")) {
            if (uri.equals(RENDITION_IRI_PREFIX_IGNORABLE)) {
                return false;
            }
        }
        return true;
    }

    private void parsePrefixes(String value){
        if (value == null) {
            return;
        }

        // Each match is a non-space prefix ending in a colon, at least one space, then a non-space
        // IRI. A value "a: U1 b: U2" yields the pairs (a, U1) and (b, U2). A pair written without
        // a space after the colon is not matched.
        Pattern pattern = Pattern.compile("(\\S+): +(\\S+)");
        Matcher matcher = pattern.matcher(value);

        while (matcher.find()) {
            String prefix = matcher.group(1);
            String uri = matcher.group(2);

            // Declared prefixes overwrite built-in ones with the same name, except for the
            // rendition case above.
            if (!isIgnorablePrefixAndUri(prefix, uri)) {
                continue;
            }
            mPrefixes.put(prefix, uri);
        }
    }

    /**
     * A property with no colon belongs to DEFAULT_IRI_PREFIX. A prefix missing from mPrefixes
     * gives null, which callers treat as "ignore this property".
     */
    private String extractIRIFromProperty(String property) {
        int index = property.indexOf(':');

        if (index < 0) {
            return DEFAULT_IRI_PREFIX;
        }

        String prefix = property.substring(0, index);
        String iriPrefix = mPrefixes.get(prefix);
        if (iriPrefix == null) {
            return null;
        }
        return iriPrefix;
    }

    /**
     * Everything after the first colon, or the whole string if there is none. For
     * "rendition:layout" this is "layout".
     */
    private String extractReferenceFromProperty(String property) {
        int index = property.indexOf(':');
        if (index < 0) {
            return property;
        }
        String remainder = property.substring(index + 1);
        return remainder;
    }

    /**
     * Joins the resolved IRI prefix and the reference, so "rendition:spread" becomes
     * RENDITION_IRI_PREFIX + "spread". An unknown prefix yields null.
     */
    private String expandPropertyToIRI(String property) {
        String iriPrefix = extractIRIFromProperty(property);
        if (iriPrefix == null) {
            return null;
        }
        String reference = extractReferenceFromProperty(property);
        return iriPrefix + reference;
    }

    /**
     * Compares full IRIs rather than raw tokens, so any prefix mapped to the same IRI matches. A
     * null list never contains anything.
     */
    private boolean containedInList(String value, String list) {
        if (list != null)
        {
            String[] propertyValues = list.split("\\s+");
            for (String property : propertyValues) {
                String propertyIRI = expandPropertyToIRI(property);
                if (propertyIRI == null) {
                    continue;
                }
                if (propertyIRI.contentEquals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the first property whose IRI starts with the name plus a hyphen and returns the rest.
     * For the name RENDITION_IRI_PREFIX + "spread" and the token "rendition:spread-none", it
     * returns "none". It returns null if the list is null or nothing matches.
     */
    private String getValueFromItemrefProperties(String name, String list) {
        name += '-';
        if (list == null) {
            return null;
        }
        String[] propertyValues = list.split("\\s+");
        for (String property : propertyValues) {
            String propertyIRI = expandPropertyToIRI(property);
            if (propertyIRI == null) {
                continue;
            }
            if (propertyIRI.startsWith(name)) {
                return propertyIRI.substring(name.length());
            }
        }
        return null;
    }

    public List<OPFItem> getManifestDefault() {
        // TODO 自動生成されたメソッド・スタブ
        return null;
    }

    /**
     * Returns a new list of the spine refs, in order, whose fallback chains reach a supported
     * media type. Unresolvable refs are left out.
     */
    public List<OPFItemRef> getSpaineDefault() {
        List<OPFItemRef> result = new ArrayList<OPFItemRef>();
        for(OPFItemRef ref : mSpine) {
            OPFItem rawItem = getFallbackItem(ref);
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
        return mRichNav;
    }

    public PageProgressionDirection getPageProgressionDirection() {
        return mPageProgressionDirection;
    }

    /**
     * Returns the index of the first linear ref, or 0 if there is none. For linearity [false,
     * false, true] it returns 2, and for an empty list it returns 0.
     */
    static public int getStartSpineIndex(List<OPFItemRef> spine) {
        // Fall back入りの値で判断する必要なし
        int result = 0;
        for(OPFItemRef ref : spine) {
            if (ref.mIsLinear) {
                return result;
            }
            ++result;
        }
        return 0;
    }

    /**
     * A direct manifest lookup that ignores fallbacks. It may return an item with an unsupported
     * media type, or null.
     */
    public OPFItem getItem(OPFItemRef ref) {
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

    public String getEBPAJGuide() {
        return mEBPAJGuide;
    }

    public String getEBPAJGuideVersion() {
        return mEBPAJGuideVersion;
    }

    public OPFItem getFallbackItem(OPFItemRef ref) {
        return getFallbackItem(ref.mIdref);
    }
    /**
     * Returns the first item along the fallback chain, starting with the item itself, whose media
     * type isSupportType accepts. It returns null if the chain is empty, ends first or loops
     * without reaching one.
     */
    public OPFItem getFallbackItem(String idref) {
        FallbackChainIterator iter = new FallbackChainIterator(idref);

        while (iter.hasNext()) {
            OPFItem item = iter.next();

            if (!isSupportType(item.getMediaType())) {
                continue;
            }

            return item;
        }

        // サポートするアイテムに行き着けなかった
        return null;
    }

    public Iterator<OPFItem> getFallbackChain(String idref) {
        return new FallbackChainIterator(idref);
    }

    /**
     * Runs the chain to its end and reports whether it stopped on an id it had already visited.
     */
    public boolean hasCircularFallbackChain(String idref) {
        FallbackChainIterator iter = new FallbackChainIterator(idref);
        while (iter.hasNext()) {
            iter.next();
        }

        return iter.hasFoundCycle();
    }

    /**
     * Searches only the spine refs that getSpaineDefault keeps, and checks every item on each
     * ref's fallback chain. The first ref whose chain contains an exact href match wins.
     */
    public OPFItemRef findItemRefByHref(String href){
        List<OPFItemRef> spines = getSpaineDefault();
        for(OPFItemRef ref: spines){
            OPFItem item = findItemByHref(ref, href);
            if(item!=null){
                return ref;
            }
        }
        return null;
    }

    /**
     * Only exact media-type strings count, so a type carrying parameters such as a charset is
     * treated as unsupported. Parsed items always have a non-null media type.
     */
    private boolean isSupportType(String mediaType)
    {
        return mediaType.equals("application/xhtml+xml") ||
                mediaType.equals("application/x-dtbook+xml") ||
                mediaType.equals("text/x-oeb1-document") ||
                mediaType.equals("application/pdf") ||
                isImageType(mediaType);
    }

    /**
     * These image types also make createSpreadLayoutSpec default the itemref to pre-paginated
     * layout.
     */
    private boolean isImageType (String mediaType) {
        return  mediaType.equals("image/jpeg") ||
                mediaType.equals("image/png") ||
                mediaType.equals("image/gif") ||
                mediaType.equals("image/svg+xml");
    }

    private OPFItem findItemByHref (OPFItemRef ref, String href) {
        FallbackChainIterator iter = new FallbackChainIterator(ref.mIdref);

        while (iter.hasNext()) {
            OPFItem item = iter.next();

            // The comparison is an exact string match, with no path or URL normalization.
            if (item.getHref().equals(href)) {
                return item;
            }
        }

        // 見つからなかった
        return null;
    }

    /**
     * Ordered from most to least detailed, because parseDataString returns the first format that
     * parses. A year-and-month value fails the longer patterns and is read by "yyyy-MM".
     */
    private final DateFormat[] mDataFormats = new DateFormat[]{
        // ISO 8601
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH"),
        new SimpleDateFormat("yyyy-MM-dd"),
        new SimpleDateFormat("yyyy-MM"),
        new SimpleDateFormat("yyyy"),
    };

    /**
     * Returns null only if every format throws ParseException. DateFormat.parse(String) accepts a
     * string with trailing unparsed text, which is why the most detailed patterns must be tried
     * first.
     */
    private Date parseDataString(String input) {
        for(DateFormat format : mDataFormats) {
            try {
                return format.parse(input);
            } catch (ParseException e) {
            }
        }
        return null;
    }

    /**
     * Keys are property names without their prefix. It returns null for a name never seen, and
     * otherwise the stored list itself.
     */
    public List<String> getAccessMetaProperties(String property) {
        return mAccessMetaProperties.get(property);
    }

    /**
     * Returns the live map used while parsing, including the built-in entries and any the package
     * element declared, not a copy.
     */
    public Map<String, String> getSupportedPrefixes() {
        return mPrefixes;
    }
}
