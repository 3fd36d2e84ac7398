/*
 * Reads an EPUB package document from a stream in a single SAX pass and keeps its metadata,
 * manifest, spine and layout settings for the getters below. The constructor registers a chain of
 * small handlers, each watching for its own element, and ChainedHandler forwards every parse event
 * to all of them in registration order. Items are stored by id as they are met, and each itemref
 * resolves a displayable item through its fallback chain and builds a SpreadLayoutSpec from its
 * own properties, the document-wide meta values seen so far and type-based defaults. So the
 * results depend on the usual OPF order: package prefixes first, then metadata, then manifest,
 * then spine. Property tokens such as "rendition:layout" are turned into full IRIs through the
 * shared prefix map before any comparison.
 */
package com.talbeza.util.epub;

import java.io.IOException;
import java.io.InputStream;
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
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMLの名前空間（namespace）とXMLスキーマ設計でいうnamespaceと訳語が被っているため以降はIRIと読み替えている。
 */
public class OPFPackageDocumentBase {
	/**
	 * One manifest entry, immutable; fallback holds the id of another manifest entry to try when
	 * this one's media type is not displayable, or null.
	 */
	public static class OPFItem {
		private final String mId;
		private final String mMediaType;
		private final String mHref;
		/**
		 * Null when the item element has no fallback attribute; FallbackChainIterator stops there.
		 */
		private final String mFallback;

		public OPFItem(final String id, final String mediaType, final String href, final String fallback) {
			this.mId = id;
			this.mMediaType = mediaType;
			this.mHref = href;
			this.mFallback = fallback;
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
	 * One spine entry pointing at a manifest id, carrying its linear flag and the layout computed
	 * when the itemref was parsed.
	 */
	public static class OPFItemRef {
		private final String mId;
		private final String mIdref;
		private final boolean mIsLinear;
		/**
		 * Built by createSpreadLayoutSpec for spine entries; the TOC reference from the spine's
		 * toc attribute gets SpreadLayoutSpec.DEFAULT instead.
		 */
		private final SpreadLayoutSpec mSpreadLayoutSpec;

		/**
		 * Used for the spine's toc reference, so that reference is non-linear and uses the default
		 * layout.
		 */
		public OPFItemRef(final String id, final String idref) {
			this(id, idref, false);
		}

		public OPFItemRef(final String id, final String idref, final boolean linear) {
			this(id, idref, linear, SpreadLayoutSpec.DEFAULT);
		}

		public OPFItemRef(final String id, final String idref, final boolean linear,
				final SpreadLayoutSpec spreadLayout) {
			this.mId = id;
			this.mIdref = idref;
			this.mIsLinear = linear;
			this.mSpreadLayoutSpec = spreadLayout;
		}

		public String getId() {
			return mId;
		}

		public String getIdref() {
			return mIdref;
		}

		public SpreadLayoutSpec getSpreadLayoutSpec() {
			return mSpreadLayoutSpec;
		}
	}

	/**
	 * A class to parse many things from the one parse.
	 */
	private static class ChainedHandler extends DefaultHandler {
	    /**
	     * Handlers receive each event in the order they were added; only the five overridden
	     * events are forwarded, so others such as ignorableWhitespace reach no handler.
	     */
	    List<DefaultHandler> mHandlerChain = new ArrayList<DefaultHandler>();

	    private void add(final DefaultHandler handler) {
	        mHandlerChain.add(handler);
	    }

	    @Override
	    public void characters(final char[] ch, final int start, final int length) throws SAXException {
                // Text is sent to every handler; each one decides from its own buffer state
                // whether the text belongs to it.
                for (final DefaultHandler handler: mHandlerChain) {
                    handler.characters(ch, start, length);
                }
	    }

	    @Override
	    public void endDocument() throws SAXException {
                for (final DefaultHandler handler: mHandlerChain) {
                    handler.endDocument();
                }
	    }

	    @Override
	    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
                for (final DefaultHandler handler: mHandlerChain) {
                    handler.endElement(uri, localName, qName);
                }
	    }

	    @Override
	    public void startDocument() throws SAXException {
                for (final DefaultHandler handler: mHandlerChain) {
                    handler.startDocument();
                }
	    }

	    @Override
	    public void startElement(final String uri, final String localName, final String qName,
	            final Attributes attributes) throws SAXException {
	        for (final DefaultHandler handler: mHandlerChain) {
	            handler.startElement(uri, localName, qName, attributes);
	        }
	    }
	}

	/**
	 * This handler captures a charactor sequence inside the specified tag.
	 */
	private static abstract class SimpleCharactorsHandler extends DefaultHandler {
	    /**
	     * Compared against the SAX local name, so the namespace of the element is ignored and both
	     * "title" and a prefixed "dc:title" match.
	     */
	    private final String mTagName;
	    /**
	     * Non-null only between the start and end of a matching element; that state is what makes
	     * characters() collect text and endElement() report it.
	     */
	    private StringBuffer mBuffer;
	    /**
	     * Once false, no new capture starts, although a capture already in progress still
	     * completes.
	     */
	    private boolean mIsActive;

	    private SimpleCharactorsHandler(final String tagName) {
	        super();
	        this.mTagName = tagName;
	        this.mIsActive = true;
	    }

	    @Override
	    public void startElement(final String uri, final String localName, final String qName,
	            final Attributes attributes) throws SAXException {
	        // A buffer is started only when none is open, so a nested element with the same name
	        // does not reset text already collected.
	        if (mIsActive && localName.equals(mTagName) && mBuffer == null) {
	            this.mBuffer = new StringBuffer();
	        }
	    }

	    @Override
	    public void characters(final char[] ch, final int start, final int length)
	            throws SAXException {
	        // SAX may split one text run into several calls, so the pieces are appended and
	        // reported together at the end tag.
	        if (mBuffer != null) {
	            this.mBuffer.append(ch, start, length);
	        }
	    }

	    @Override
	    public void endElement(final String uri, final String localName, final String qName)
	            throws SAXException {
	        if (localName.equals(this.mTagName) && mBuffer != null) {
	            String result = mBuffer.toString();
	            // Trims spaces, tabs, CR and LF at both ends only; for example "\n  Moby Dick \t"
	            // is reported as "Moby Dick" while inner spaces remain.
	            result = result.replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", "");
	            onFindCharactors(result);
	            // Clearing the buffer lets the next matching element start a fresh capture.
	            this.mBuffer = null;
	        }
	    }

	    /**
	     * Subclasses call this after their first value so later elements of the same name are
	     * ignored.
	     */
	    protected void deactivate() {
	        this.mIsActive = false;
	    }

	    protected abstract void onFindCharactors(String charactors);
	}

	/**
	 * This handler captures characters inside a meta element of specified property type.
	 */
	private abstract class MetaPropertyHandler extends SimpleCharactorsHandler {
	    /**
	     * Full IRI to match, for example RENDITION_IRI_PREFIX + "layout"; the meta's property
	     * attribute is expanded the same way before comparing.
	     */
	    private final String mProperty;

        public MetaPropertyHandler(final String property) {
            super("meta");
            this.mProperty = property;
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName,
                final Attributes attributes) throws SAXException {
            // Elements without a property attribute, including other meta forms, never start a
            // capture.
            final String property = attributes.getValue("property");
            if (property == null) {
                return;
            }
            // Null when the property uses a prefix absent from mPrefixes, so such metas are
            // skipped; an unprefixed name such as "layout" expands under DEFAULT_IRI_PREFIX.
            final String propertyIRI = expandPropertyToIRI(property);
            if (propertyIRI == null) return;
            // The parent still checks that the element is named "meta", so a matching property on
            // another element is not captured.
            if (propertyIRI.contentEquals(mProperty)) {
                super.startElement(uri, localName, qName, attributes);
            }
        }
    }

	/**
	 * This handler captures characters inside a meta element whose prefix is "access".
	 */
	private abstract class ACCESSMetaPropertyHandler extends SimpleCharactorsHandler {
	    /**
	     * Local part of the property being captured, e.g. "scroll" for "access:scroll"; it is set
	     * before the prefix check and consumed in onFindCharactors.
	     */
	    String mProperty = null;

        public ACCESSMetaPropertyHandler() {
            super("meta");
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName,
                final Attributes attributes) throws SAXException {
            final String property = attributes.getValue("property");
            if (property == null) {
                return;
            }
            // The local part is whatever follows the first colon, regardless of the prefix text
            // used, so any prefix declared for the same IRI gives the same key.
            mProperty = extractReferenceFromProperty(property);
            final String prefixIRI = extractIRIFromProperty(property);
            if (prefixIRI == null) {
                return;
            }
            // Matching is on the resolved IRI, so a document that binds another prefix name to the
            // access IRI is handled the same as "access:".
            if (prefixIRI.contentEquals(ACCESS_IRI_PREFIX)) {
                super.startElement(uri, localName, qName, attributes);
            }
        }

        @Override
        protected void onFindCharactors(final String charactors) {
            // Guards against a second report after the local name has already been consumed and
            // cleared.
            if (this.mProperty == null) {
                return;
            }
            onFindProperty(mProperty, charactors);
            // Cleared so each captured meta is reported once under its own name.
            mProperty = null;
        }

        protected abstract void onFindProperty(final String property, final String charactors);
    }

	/**
	 * Walks a manifest item and then the items named by each fallback attribute in turn, stopping
	 * at the end of the chain, a missing id or an id already visited.
	 */
	private class FallbackChainIterator implements Iterator<OPFItem> {
		/**
		 * Holds the root id and every id followed so far; a fallback pointing back into this set
		 * ends the walk instead of looping forever.
		 */
		private final Set<String> mSeenIds = new HashSet<String>();
		/**
		 * Overwritten on each next() call, so after the walk ends it tells whether the final stop
		 * was caused by a repeated id.
		 */
		private boolean mHasFoundCycle;
		/**
		 * Item to return on the following next() call; null when the root id is not in the
		 * manifest or the chain has ended.
		 */
		private OPFItem mNextItem;

		private FallbackChainIterator(final String rootIdRef) {
			// The root is recorded first so a chain leading back to it, such as a -> b -> a, is
			// detected.
			mSeenIds.add(rootIdRef);
			this.mHasFoundCycle = false;
			this.mNextItem = mManifest.get(rootIdRef);
		}

		@Override
		public boolean hasNext() {
			return mNextItem != null;
		}

		@Override
		public OPFItem next() {
			final OPFItem next = mNextItem;
			if (next == null) {
				// Returns null rather than throwing NoSuchElementException when the chain is
				// exhausted.
				return null;
			}
			final String nextId = next.getFallback();
			// Trace for a -> b -> a: the first call returns a and moves to b; the second returns
			// b, finds a already seen, sets the flag and ends the walk.
			this.mHasFoundCycle = mSeenIds.contains(nextId);
			if (nextId == null || this.mHasFoundCycle) {
				// stop iterator
				mNextItem = null;
			} else {
				// A fallback id missing from the manifest gives null here, which ends the walk
				// without marking a cycle.
				mNextItem = mManifest.get(nextId);
				mSeenIds.add(nextId);
			}
			return next;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		public boolean hasFoundCycle() {
			return mHasFoundCycle;
		}
	}

	/**
	 * IRI used for property names without a prefix, such as the manifest "nav" token and
	 * "page-spread-left".
	 */
	public static final String DEFAULT_IRI_PREFIX = "http://idpf.org/epub/vocab/package/#";
	public static final String SONY_LAYOUT_IRI_PREFIX = "http://xmlns.sony.net/e-book/prs/layoutoptions/";
	public static final String RENDITION_IRI_PREFIX = "http://www.idpf.org/vocab/rendition/#";
	/**
	 * Same rendition IRI without the trailing '#'; a "rendition" prefix declared with this form is
	 * not stored, so the built-in mapping with '#' stays in effect.
	 */
	public static final String RENDITION_IRI_PREFIX_IGNORABLE = "http://www.idpf.org/vocab/rendition/";
	public static final String EBPAJ_IRI_PREFIX = "http://www.ebpaj.jp/";
	public static final String ACCESS_IRI_PREFIX = "http://www.access-company.com/2012/layout#";

	/**
	 * Prefix to IRI map used by every property expansion; it starts with the reserved prefixes and
	 * is extended or overridden by the package element's prefix attribute.
	 */
	private final Map<String, String> mPrefixes;

	/**
	 * The following members are used for fallback.
	 * If some elemnts lacking in OPF, its value should be used.
	 */
	private String mDefaultTitle;
	/**
	 * Empty array used as the toArray seed, so a document with no creator keeps a zero-length
	 * array rather than null; the same holds for mLanguages.
	 */
	private String[] mCreators = {};
	private Date mDefaultDate;
	private String[] mLanguages = {};

	private String mEBPAJGuide = null;
	private String mEBPAJGuideVersion = null;

	/**
	 * Keyed by item id; a later item with the same id replaces the earlier one.
	 */
	private final Map<String, OPFItem> mManifest = new HashMap<String, OPFItem>();

	private OPFItemRef mToc = null;
	private OPFItem mNav = null;
	private OPFItem mRichNav = null;
	/**
	 * Spine entries in document order, including those whose item cannot be displayed;
	 * getSpaineDefault filters them.
	 */
	private final List<OPFItemRef> mSpine = new ArrayList<OPFItemRef>();
	/**
	 * Stays null when the spine has no page-progression-direction or its value is neither "ltr"
	 * nor "rtl".
	 */
	private PageProgressionDirection mPageProgressionDirection = null;
    /**
     * UNDEFINED here and in the fields below means no matching meta was seen; the resolution
     * methods test for it to fall through to the next source.
     */
    private SpreadLayoutSpec.DeviceOrientation mRenditionOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
    private SpreadLayoutSpec.RenditionLayout mRenditionLayout = SpreadLayoutSpec.RenditionLayout.UNDEFINED;
    private SpreadLayoutSpec.RenditionSpread mRenditionSpread = SpreadLayoutSpec.RenditionSpread.UNDEFINED;
    private SpreadLayoutSpec.AccessScroll mAccessScroll = SpreadLayoutSpec.AccessScroll.UNDEFINED;
    private SpreadLayoutSpec.AccessOrientation mAccessOrientation = SpreadLayoutSpec.AccessOrientation.UNDEFINED;
    private SpreadLayoutSpec.DeviceOrientation mSonyLayoutOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
    /**
     * AUTO leaves the default spread unchanged in createSpreadLayoutSpec; FULL and DOUBLE alter
     * it.
     */
    private SpreadLayoutSpec.PageSpread mSonyLayoutPageSpread = SpreadLayoutSpec.PageSpread.AUTO;
    /**
     * These Sony layout values are written only by the handlers that addSonyLayoutHandler
     * registers; otherwise they keep these initial values.
     */
    private boolean mIsSonyLayoutFixedLayout = false;
    private boolean mIsSonyLayoutOverflowScroll = false;
    private String mSonyLayoutViewport = null;

    /**
     * Access meta values keyed by local name; repeated metas with the same name append to the list
     * in document order.
     */
    private final Map<String, List<String>> mAccessMetaProperties = new HashMap<String, List<String>>();

	public OPFPackageDocumentBase(final InputStream in) throws IOException {
	    // The reserved prefixes are put in place before parsing so metas in documents without a
	    // prefix attribute can still be resolved.
	    this.mPrefixes = new HashMap<String, String>();
	    this.mPrefixes.put("dcterms", "http://purl.org/dc/terms/");
	    this.mPrefixes.put("epubsc", "http://idpf.org/epub/vocab/sc/#");
	    this.mPrefixes.put("marc", "http://id.loc.gov/vocabulary/");
	    this.mPrefixes.put("media", "http://www.idpf.org/epub/vocab/overlays/#");
	    this.mPrefixes.put("onix", "http://www.editeur.org/ONIX/book/codelists/current.html#");
	    this.mPrefixes.put("rendition", "http://www.idpf.org/vocab/rendition/#");
	    this.mPrefixes.put("schema", "http://schema.org/");
	    this.mPrefixes.put("xsd", "http://www.w3.org/2001/XMLSchema#");
            this.mPrefixes.put("access", "http://www.access-company.com/2012/layout#");

	    // The stream is checked only after the map is built, so a null stream fails before any
	    // parser is created.
	    if(in == null) {
	        throw new NullPointerException();
	    }
		try {
		    final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// Namespace awareness is what fills in the SAX localName that every handler compares;
			// the localName can be empty without it.
			parserFactory.setNamespaceAware(true);
			try {
			    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (final Exception e) {
			    // the parser does not support disabling external entities
			}
			final SAXParser parser = parserFactory.newSAXParser();
			final ChainedHandler handler = new ChainedHandler();

			// <package prefix=""/>
			handler.add(new DefaultHandler() {
	            @Override
	            public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
	                // The package element is the root and comes first, so prefixes are known
	                // before any meta, item or itemref is expanded.
	                if (localName.equals("package")) {
	                    parsePrefixes(attributes.getValue("prefix"));
	                }
	            }
	        });

			// <title></title>
			handler.add(new SimpleCharactorsHandler("title") {
                @Override
                protected void onFindCharactors(final String charactors) {
                    // Only the first title is kept because the handler deactivates itself after
                    // it.
                    mDefaultTitle = charactors;
                    deactivate();
                }
	        });

			// <creator></creator>
            handler.add(new SimpleCharactorsHandler("creator") {
                // Creators are gathered here during the parse and moved to mCreators once the
                // document ends.
                private List<String> mCreatorTmpList = new ArrayList<String>();

                @Override
                protected void onFindCharactors(final String charactors) {
                    mCreatorTmpList.add(charactors);
                }
                @Override
                public void endDocument() throws SAXException {
                    // With the empty seed array, toArray returns a new array sized to the list,
                    // e.g. three creators give a length-three array.
                    mCreators = mCreatorTmpList.toArray(mCreators);
                }
            });

            // <date></date>
            handler.add(new SimpleCharactorsHandler("date") {
                @Override
                protected void onFindCharactors(final String charactors) {
                    // parseDataString returns null when no pattern fits, and the handler still
                    // deactivates, so a later date element is not tried.
                    mDefaultDate = parseDataString(charactors);
                    deactivate();
                }
            });

            // <language></language>
            handler.add(new SimpleCharactorsHandler("language") {
                private List<String> mLanguageTmpList = new ArrayList<String>();
                @Override
                protected void onFindCharactors(final String charactors) {
                    mLanguageTmpList.add(charactors);
                }
                @Override
                public void endDocument() throws SAXException {
                    mLanguages = mLanguageTmpList.toArray(mLanguages);
                }
            });

            // <description id="ebpaj-guide"></description>
            handler.add(new SimpleCharactorsHandler("description") {
                @Override
                protected void onFindCharactors(final String charactors) {
                    // No deactivation, so when several descriptions have id "ebpaj-guide" the last
                    // one wins.
                    mEBPAJGuide = charactors;
                }

                @Override
                public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
                    // Only a description with an id attribute equal to "ebpaj-guide" starts a
                    // capture; all others are ignored.
                    final String id = attributes.getValue("id");
                    if (id == null) {
                        return;
                    }
                    if (id.equals("ebpaj-guide")) {
                        super.startElement(uri, localName, qName, attributes);
                    }
                }
            });

            // <meta property="rendition:layout" />
            handler.add(new MetaPropertyHandler(RENDITION_IRI_PREFIX + "layout") {
                @Override
                protected void onFindCharactors(final String charactors) {
                    // This and the following meta handlers never deactivate, so the last matching
                    // meta sets the value; itemrefs read these fields when they are parsed, so
                    // only metas that come before the spine affect layout.
                    mRenditionLayout = SpreadLayoutSpec.RenditionLayout.convert(charactors);
                }
            });

            // <meta property="rendition:spread" />
            handler.add(new MetaPropertyHandler(RENDITION_IRI_PREFIX + "spread") {
                @Override
                protected void onFindCharactors(final String charactors) {
                    mRenditionSpread = SpreadLayoutSpec.RenditionSpread.convert(charactors);
                }
            });

            // <meta property="ebpaj:guide-version" />
            handler.add(new MetaPropertyHandler(EBPAJ_IRI_PREFIX + "guide-version") {
                @Override
                protected void onFindCharactors(final String charactors) {
                    mEBPAJGuideVersion = charactors;
                }
            });

            // <meta property="access:scroll" />
            handler.add(new MetaPropertyHandler(ACCESS_IRI_PREFIX + "scroll") {
                @Override
                protected void onFindCharactors(final String charactors) {
                    mAccessScroll = SpreadLayoutSpec.AccessScroll.convert(charactors);
                }
            });

            // <meta property="access:orientation" />
            handler.add(new MetaPropertyHandler(ACCESS_IRI_PREFIX + "orientation") {
                @Override
                protected void onFindCharactors(final String charactors) {
                    mAccessOrientation = SpreadLayoutSpec.AccessOrientation.convert(charactors);
                }
            });

            // <meta property="rendition:orientation" />
            handler.add(new MetaPropertyHandler(RENDITION_IRI_PREFIX + "orientation") {
                @Override
                protected void onFindCharactors(final String charactors) {
                    mRenditionOrientation = SpreadLayoutSpec.DeviceOrientation.convert(charactors);
                }
            });

            // <meta property="access:*" />
            handler.add(new ACCESSMetaPropertyHandler() {
                @Override
                protected void onFindProperty(final String property, final String charactors) {
                    List<String> value;
                    // The list is created on first use and put back each time, so repeated metas
                    // accumulate under the same key.
                    if (mAccessMetaProperties.containsKey(property)) {
                        value = mAccessMetaProperties.get(property);
                    } else {
                        value = new ArrayList<String>();
                    }
                    value.add(charactors);
                    mAccessMetaProperties.put(property, value);
                }
            });

			// <item/>
            handler.add(new DefaultHandler() {
                @Override
                public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
                    // Items missing id, media-type or href are not stored, so every stored item
                    // has non-null media type and href, which isSupportType and findItemByHref
                    // depend on.
                    if (localName.equals("item")) {
                        final String id = attributes.getValue("id");
                        final String mediaType = attributes.getValue("media-type");
                        final String href = attributes.getValue("href");
                        final String fallback = attributes.getValue("fallback");
                        if (id == null || (mediaType == null | href == null)) {
                            return;
                        }
                        final OPFItem item = new OPFItem(id, mediaType, href, fallback);
                        mManifest.put(id, item);
                        final String properties = attributes.getValue("properties");
                        // The nav check comes first, so an item whose properties list both "nav"
                        // and "access:metadata" becomes the navigation document only; a later nav
                        // item replaces an earlier one.
                        if (containedInList(DEFAULT_IRI_PREFIX + "nav", properties)) {
                            OPFPackageDocumentBase.this.mNav = item;
                        } else if (containedInList(ACCESS_IRI_PREFIX + "metadata", properties)) {
                            OPFPackageDocumentBase.this.mRichNav = item;
                        }
                    }
                }
            });

            // <itemref/>
            handler.add(new DefaultHandler() {
                @Override
                public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
                    if (localName.equals("itemref")) {
                        final String id = attributes.getValue("id");
                        final String idref = attributes.getValue("idref");
                        final String linear = attributes.getValue("linear");
                        final String properties = attributes.getValue("properties");
                        boolean isLinear = false;
                        // Snapshot of the Sony viewport meta at the time this itemref is reached.
                        final String viewport = mSonyLayoutViewport;
                        // A missing linear attribute or "yes" makes the entry linear; any other
                        // value, including "no", makes it non-linear.
                        if (linear == null || linear.equals("yes")) {
                            isLinear = true;
                        }
                        if (idref != null) {
                            ViewportProperties viewportProperties = null;
                            if (viewport != null) {
                                viewportProperties = ViewportProperties.parse(viewport);
                            }
                            // Resolved against items already stored, so the manifest must come
                            // before the spine; a null result still produces a spine entry and
                            // only changes the layout defaults.
                            final OPFItem item = getFallbackItem(idref);
                            // Itemref properties take priority over document metas and the
                            // type-based defaults; see createSpreadLayoutSpec.
                            final SpreadLayoutSpec spreadLayoutSpec = createSpreadLayoutSpec(properties, item, viewportProperties);
                            final OPFItemRef ref = new OPFItemRef(id, idref, isLinear, spreadLayoutSpec);
                            mSpine.add(ref);
                        }
                    }
                }
            });

            // <spine/>
            handler.add(new DefaultHandler() {
                @Override
                public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
                    if (localName.equals("spine")) {
                        // The toc attribute holds the id of the NCX item; it is kept as a
                        // reference with no own id.
                        final String idref = attributes.getValue("toc");
                        if (idref != null) {
                            mToc = new OPFItemRef(null, idref);
                        }
                        final String direction = attributes.getValue("page-progression-direction");
                        if (direction != null) {
                            mPageProgressionDirection = stringToPageProgressionDirection(direction);
                        }
                    }
                }
                private PageProgressionDirection stringToPageProgressionDirection(final String s) {
                    if (s.equals("ltr")) {
                        return PageProgressionDirection.LEFT_TO_RIGHT;
                    } else if (s.equals("rtl")) {
                        return PageProgressionDirection.RIGHT_TO_LEFT;
                    } else {
                        return null;
                    }
                }
            });

			// The parser drives all registered handlers; when a SAXException is caught below, the
			// fields keep whatever was captured before the error.
			parser.parse(in, handler);
		} catch (final ParserConfigurationException e) {
			throw new Error(e); // This will never happen.
		} catch (final SAXException e) {
			// TODO Propagates or not?
		} finally {
			// The stream is closed in every case, so the caller must not use it after
			// construction.
			in.close();
		}
	}

	public final static boolean SUPPORT_SONY_EXTENSION = false;

	/**
	 * Registers handlers for the Sony layout metas; since mPrefixes has no built-in entry for
	 * SONY_LAYOUT_IRI_PREFIX, these match only when the package prefix attribute binds some prefix
	 * to that IRI, and they must be added before parse() to affect itemrefs.
	 */
	private void addSonyLayoutHandler(final ChainedHandler handler) {
        // <meta property="sony.layoutoptions:orientation" />
        handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "orientation") {
            @Override
            protected void onFindCharactors(final String charactors) {
                mSonyLayoutOrientation = SpreadLayoutSpec.DeviceOrientation.convert(charactors);
            }
        });

        // <meta property="sony.layoutoptions:page-spread" />
        handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "page-spread") {
            @Override
            protected void onFindCharactors(final String charactors) {
                mSonyLayoutPageSpread = SpreadLayoutSpec.PageSpread.convertSonyLayout(charactors);
            }
        });

        // <meta property="sony.layoutoptions:fixed-layout" />
        handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "fixed-layout") {
            @Override
            protected void onFindCharactors(final String charactors) {
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // text yields false.
                mIsSonyLayoutFixedLayout = Boolean.parseBoolean(charactors);
            }
        });

        // <meta property="sony.layoutoptions:overflow-scroll" />
        handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "overflow-scroll") {
            @Override
            protected void onFindCharactors(final String charactors) {
                mIsSonyLayoutOverflowScroll = Boolean.parseBoolean(charactors);
            }
        });

        // <meta property="sony.layoutoptions:viewport" />
        handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "viewport") {
            @Override
            protected void onFindCharactors(final String charactors) {
                mSonyLayoutViewport = charactors;
            }
        });
	}

	/**
	 * Checks in the order left, right, center and returns the first match; left and right are
	 * matched unprefixed, e.g. "page-spread-left", while center needs the rendition prefix, e.g.
	 * "rendition:page-spread-center".
	 */
	private SpreadLayoutSpec.PageSide getPageSideFromProperties(final String properties) {
	    if (containedInList(DEFAULT_IRI_PREFIX + "page-spread-left", properties)) {
	        return SpreadLayoutSpec.PageSide.LEFT;
	    } else if (containedInList(DEFAULT_IRI_PREFIX + "page-spread-right", properties)) {
	        return SpreadLayoutSpec.PageSide.RIGHT;
	    } else if (containedInList(RENDITION_IRI_PREFIX + "page-spread-center", properties)) {
	        return SpreadLayoutSpec.PageSide.CENTER;
	    }
	    return SpreadLayoutSpec.PageSide.DEFAULT;
	}

	/**
	 * Precedence is the itemref token, then the rendition meta, then the Sony meta, and finally
	 * BOTH; e.g. "rendition:orientation-landscape" in properties passes "landscape" to convert.
	 */
	private SpreadLayoutSpec.DeviceOrientation getOrientationFromProperties(final String properties) {
        // XXX:rendition:orientationのitemref毎の設定
        SpreadLayoutSpec.DeviceOrientation orientation = SpreadLayoutSpec.DeviceOrientation.convert(getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "orientation", properties));
        // When the itemref has no such token the lookup gives null, which is passed to convert and
        // ends up here only if convert maps it to something other than UNDEFINED.
        if (orientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return orientation;
        }

        // <meta property="rendition:orientation" />
        if (mRenditionOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
            return mRenditionOrientation;
        }

        // <meta property="sony.layoutoptions:orientation" />
        if (mSonyLayoutOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) {
        return mSonyLayoutOrientation;
        }

        // fallback
        return SpreadLayoutSpec.DeviceOrientation.BOTH;
	}

	/**
	 * Precedence is an itemref token such as "rendition:layout-pre-paginated", then the
	 * rendition:layout meta, then the caller's default.
	 */
	private SpreadLayoutSpec.RenditionLayout getRenditionLayoutFromProperties(final String properties, final SpreadLayoutSpec.RenditionLayout defaultLayout) {
	    // XXX:rendition:layoutのitemref毎の設定
        SpreadLayoutSpec.RenditionLayout renditionLayout = SpreadLayoutSpec.RenditionLayout.convert(getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "layout", properties));
        if (renditionLayout != SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
            return renditionLayout;
        }

	    // <meta property="rendition:layout" />
	    if (mRenditionLayout != SpreadLayoutSpec.RenditionLayout.UNDEFINED) {
	        return mRenditionLayout;
	    }

	    // fallback
	    return defaultLayout;
	}

	/**
	 * Same precedence as the layout: itemref token such as "rendition:spread-none", then the
	 * rendition:spread meta, then the caller's default.
	 */
	private SpreadLayoutSpec.RenditionSpread getRenditionSpreadFromProperties(final String properties, final SpreadLayoutSpec.RenditionSpread defaultSpread) {
	    // XXX:rendition:spreadのitemref毎の設定
        SpreadLayoutSpec.RenditionSpread renditionSpread = SpreadLayoutSpec.RenditionSpread.convert(getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "spread", properties));
        if (renditionSpread != SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
            return renditionSpread;
        }

	    // <meta property="rendition:spread" />
	    if (mRenditionSpread != SpreadLayoutSpec.RenditionSpread.UNDEFINED) {
	        return mRenditionSpread;
	    }

	    // fallback
	    return defaultSpread;
	}

    /**
     * Itemref token such as "access:scroll-both" first, then the access:scroll meta, then the
     * caller's default.
     */
    private SpreadLayoutSpec.AccessScroll getAccessScrollFromProperties(final String properties, final SpreadLayoutSpec.AccessScroll defaultScroll) {
        // XXX:access:scrollのitemref毎の設定
        SpreadLayoutSpec.AccessScroll accessScroll = SpreadLayoutSpec.AccessScroll.convert(getValueFromItemrefProperties(ACCESS_IRI_PREFIX + "scroll", properties));
        if (accessScroll != SpreadLayoutSpec.AccessScroll.UNDEFINED) {
            return accessScroll;
        }

        // <meta property="access:scroll" />
        if (mAccessScroll != SpreadLayoutSpec.AccessScroll.UNDEFINED) {
        return mAccessScroll;
        }

        // fallback
        return defaultScroll;
    }

	/**
	 * Itemref token such as "access:orientation-portrait" first, then the access:orientation meta,
	 * then the caller's default.
	 */
	private SpreadLayoutSpec.AccessOrientation getAccessOrientationFromProperties(final String properties, final SpreadLayoutSpec.AccessOrientation defaultOrientation) {
	    // XXX:access:orientationのitemref毎の設定
        SpreadLayoutSpec.AccessOrientation accessOrientation = SpreadLayoutSpec.AccessOrientation.convert(getValueFromItemrefProperties(ACCESS_IRI_PREFIX + "orientation", properties));
        if (accessOrientation != SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
            return accessOrientation;
        }

        // <meta property="access:orientation" />
        if (mAccessOrientation != SpreadLayoutSpec.AccessOrientation.UNDEFINED) {
            return mAccessOrientation;
        }

        // fallback
        return defaultOrientation;
	}

	/**
	 * Computes the defaults for one spine entry and hands them to createDefaultSpreadLayoutSpec,
	 * where itemref properties and document metas can still override each of them.
	 */
	private SpreadLayoutSpec createSpreadLayoutSpec(final String properties, final OPFItem item, final ViewportProperties viewportProperties) {
	    // <meta property="sony.layoutoptions:overflow-scroll" />
	    if (this.mIsSonyLayoutOverflowScroll) {
	        // With Sony overflow-scroll set, fixed defaults replace the type-based ones for every
	        // itemref.
	        return createDefaultSpreadLayoutSpec(properties, viewportProperties, SpreadLayoutSpec.RenditionLayout.PREPAGINATED, SpreadLayoutSpec.RenditionSpread.NONE, SpreadLayoutSpec.AccessScroll.BOTH, SpreadLayoutSpec.AccessOrientation.BOTH);
	    }

	    //defaltの設定
	    SpreadLayoutSpec.RenditionLayout defaultLayout = SpreadLayoutSpec.RenditionLayout.REFLOWABLE;
	    // Example: an image/png item with no metas and no viewport gets PREPAGINATED, AUTO spread,
	    // NONE scroll and BOTH orientation before overrides.
	    SpreadLayoutSpec.RenditionSpread defaultSpread = SpreadLayoutSpec.RenditionSpread.AUTO;
	    SpreadLayoutSpec.AccessScroll defaultScroll = SpreadLayoutSpec.AccessScroll.NONE;
	    SpreadLayoutSpec.AccessOrientation defaultOrientation = SpreadLayoutSpec.AccessOrientation.BOTH;

	    // The first matching reason picks pre-paginated: a viewport with a positive width or
	    // height, then an image item, then the Sony fixed-layout flag; a null item skips the image
	    // test.
	    if (viewportProperties != null && (viewportProperties.getWidth() > 0 || viewportProperties.getHeight() > 0)) {
            defaultLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
	    } else if (item != null && isImageType(item.getMediaType())) {
            defaultLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
	    } else if (this.mIsSonyLayoutFixedLayout) {
            defaultLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        }

	    // Sony FULL maps to no spread and DOUBLE to spreads on both orientations; AUTO and any
	    // other value keep the AUTO default.
	    switch(mSonyLayoutPageSpread) {
	        case FULL:
	            defaultSpread = SpreadLayoutSpec.RenditionSpread.NONE;
	            break;
	        case DOUBLE:
	            defaultSpread = SpreadLayoutSpec.RenditionSpread.BOTH;
	            break;
	        case AUTO:
	        default:
	            break;
	    }

        return createDefaultSpreadLayoutSpec(properties, viewportProperties, defaultLayout, defaultSpread, defaultScroll, defaultOrientation);
	}

	/**
	 * Resolves each layout aspect with its own precedence rules and bundles them; the last
	 * argument is the document-wide rendition:layout as read, which may still be UNDEFINED.
	 */
	private SpreadLayoutSpec createDefaultSpreadLayoutSpec(final String properties, final ViewportProperties viewportProperties,
	        final SpreadLayoutSpec.RenditionLayout defaultLayout, final SpreadLayoutSpec.RenditionSpread defaultSpread,
	        final SpreadLayoutSpec.AccessScroll defaultScroll, final SpreadLayoutSpec.AccessOrientation defaultOrientation) {
        final SpreadLayoutSpec.PageSide pageSide = getPageSideFromProperties(properties);
        final SpreadLayoutSpec.DeviceOrientation orientation = getOrientationFromProperties(properties);
        final SpreadLayoutSpec.RenditionLayout renditionLayout = getRenditionLayoutFromProperties(properties, defaultLayout);
        final SpreadLayoutSpec.RenditionSpread renditionSpread = getRenditionSpreadFromProperties(properties, defaultSpread);
        final SpreadLayoutSpec.AccessScroll accessScroll = getAccessScrollFromProperties(properties, defaultScroll);
        final SpreadLayoutSpec.AccessOrientation accessOrientation = getAccessOrientationFromProperties(properties, defaultOrientation);

        return new SpreadLayoutSpec(mSonyLayoutPageSpread, pageSide, orientation, viewportProperties, renditionLayout, renditionSpread, accessScroll, accessOrientation, mRenditionLayout);
	}

	/**
	 * Returns false only for the "rendition" prefix declared with the IRI lacking '#';
	 * parsePrefixes skips pairs for which this returns false.
	 */
	private boolean isIgnorablePrefixAndUri(final String prefix, final String uri) {
        if (prefix.equals("rendition") && uri.equals(RENDITION_IRI_PREFIX_IGNORABLE)) {
            return false;
        }
        return true;
	}

	/**
	 * Parses the package prefix attribute into mPrefixes, adding new prefixes and replacing
	 * built-in ones with the same name.
	 */
	private void parsePrefixes(final String value) {
	    if (value == null) {
	        return;
	    }
	    final Pattern pattern = Pattern.compile("(\\S+): +(\\S+)");
	    final Matcher matcher = pattern.matcher(value);
	    while (matcher.find()) {
	        final String prefix = matcher.group(1);
	        final String uri = matcher.group(2);
	        if (!isIgnorablePrefixAndUri(prefix, uri)) {
	            continue;
	        }
	        this.mPrefixes.put(prefix, uri);
	    }
	}

	/**
	 * Returns the IRI for the part before the first colon; for example "access:scroll" gives
	 * ACCESS_IRI_PREFIX.
	 */
	private String extractIRIFromProperty(final String property) {
	    final int index = property.indexOf(':');
	    if (index < 0) {
	        // An unprefixed name belongs to the default package vocabulary.
	        return DEFAULT_IRI_PREFIX;
	    }
	    final String prefix = property.substring(0, index);
	    final String iriPrefix = this.mPrefixes.get(prefix);
	    if (iriPrefix == null) {
	        // Null tells callers the prefix is unknown; every caller skips such properties.
	        return null;
	    }
	    return iriPrefix;
	}

	/**
	 * Returns the text after the first colon, or the whole string when there is none; e.g.
	 * "rendition:layout-pre-paginated" gives "layout-pre-paginated".
	 */
	private String extractReferenceFromProperty(final String property) {
        final int index = property.indexOf(':');
        if (index < 0) {
            return property;
        }
        final String remainder = property.substring(index + 1);
        return remainder;
	}

	/**
	 * Joins the two parts, e.g. "rendition:spread-none" becomes RENDITION_IRI_PREFIX +
	 * "spread-none"; null for an unknown prefix.
	 */
	private String expandPropertyToIRI(final String property) {
	    final String iriPrefix = extractIRIFromProperty(property);
	    if (iriPrefix == null) {
	        return null;
	    }
	    final String reference = extractReferenceFromProperty(property);
	    return iriPrefix + reference;
	}

	/**
	 * Tests whether a whitespace-separated properties attribute contains the given full IRI after
	 * expanding each token; a null list gives false.
	 */
	private boolean containedInList(final String value, final String list) {
	    if (list != null) {
	        final String[] propertyValues = list.split("\\s+");
	        for (final String property: propertyValues) {
	            final String propertyIRI = expandPropertyToIRI(property);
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
	 * Finds the first token whose expanded IRI begins with name plus '-' and returns the rest;
	 * e.g. name RENDITION_IRI_PREFIX + "spread" and token "rendition:spread-landscape" give
	 * "landscape".
	 */
	private String getValueFromItemrefProperties(final String name, final String list) {
		// The hyphen keeps a name from matching a longer property that merely starts with the same
		// text.
		final String searchName = name + '-';
		if (list == null) {
			return null;
		}
	    final String[] propertyValues = list.split("\\s+");
	    for (final String property: propertyValues) {
	        final String propertyIRI = expandPropertyToIRI(property);
	        if (propertyIRI == null) {
	            continue;
	        }
	        if (propertyIRI.startsWith(searchName)) {
	        	return propertyIRI.substring(searchName.length());
	        }
	    }
	    return null;
	}

	public List<OPFItem> getManifestDefault() {
	    return null;
	}

	/**
	 * Builds a new list each call holding the spine entries whose fallback chain reaches a
	 * displayable type, in spine order.
	 */
	public List<OPFItemRef> getSpaineDefault() {
		final List<OPFItemRef> result = new ArrayList<OPFItemRef>();
		for (final OPFItemRef ref: mSpine) {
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
		return mRichNav;
	}

	public PageProgressionDirection getPageProgressionDirection() {
		return mPageProgressionDirection;
	}

	/**
	 * Returns the index of the first linear entry, e.g. [non-linear, linear, linear] gives 1; an
	 * empty list or one with no linear entries gives 0.
	 */
	public static int getStartSpineIndex(final List<OPFItemRef> spine) {
		int result = 0;
		for (final OPFItemRef ref: spine) {
			if (ref.mIsLinear) {
				return result;
			}
			result++;
		}
		return 0;
	}

	/**
	 * idrefにより関連付けられるマニュフェストアイテムを取得
	 */
	public OPFItem getItem(final OPFItemRef ref) {
		// Direct manifest lookup without following fallbacks; null when the id is absent.
		return mManifest.get(ref.mIdref);
	}

	public String getDefalutTitle() {
		return mDefaultTitle;
	}

	public String[] getCreators() {
	    return this.mCreators;
	}

	public Date getDefaultDate() {
	    return this.mDefaultDate;
	}

	public String[] getLanguages() {
	    return this.mLanguages;
	}

	public String getEBPAJGuide() {
		return mEBPAJGuide;
	}

	public String getEBPAJGuideVersion() {
		return mEBPAJGuideVersion;
	}

	public OPFItem getFallbackItem(final OPFItemRef ref) {
		return getFallbackItem(ref.mIdref);
	}

	/**
	 * Returns the first item along the fallback chain whose media type isSupportType accepts; null
	 * when the root id is unknown, no item qualifies or a cycle ends the walk first.
	 */
	public OPFItem getFallbackItem(final String idref) {
		final FallbackChainIterator iter = new FallbackChainIterator(idref);
		while (iter.hasNext()) {
			final OPFItem item = iter.next();
			// Stored items always have a media type, so this test never sees null.
			if (isSupportType(item.getMediaType())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Exposes the raw chain without filtering by type; its remove() throws
	 * UnsupportedOperationException.
	 */
	public Iterator<OPFItem> getFallbackChain(final String idref) {
		return new FallbackChainIterator(idref);
	}

	/**
	 * Walks the chain to its end and reports whether the walk stopped on an already-visited id.
	 */
	public boolean hasCircularFallbackChain(final String idref) {
		final FallbackChainIterator iter = new FallbackChainIterator(idref);
		while (iter.hasNext()) {
			iter.next();
		}
		return iter.hasFoundCycle();
	}

	/**
	 * Searches only displayable spine entries and returns the first whose fallback chain contains
	 * an item with exactly this href, even if that item is not the displayable one.
	 */
	public OPFItemRef findItemRefByHref(final String href) {
		final List<OPFItemRef> spines = getSpaineDefault();
		for (final OPFItemRef ref: spines) {
			final OPFItem item = findItemByHref(ref, href);
			if (item != null) {
				return ref;
			}
		}
		return null;
	}

	/**
	 * TODO To refine.
	 */
	private boolean isSupportType(final String mediaType) {
		// Exact, case-sensitive matches only, so a media type with parameters such as ";
		// charset=utf-8" is not accepted.
		return mediaType.equals("application/xhtml+xml")
				|| mediaType.equals("application/x-dtbook+xml")
				|| mediaType.equals("text/x-oeb1-document")
				|| mediaType.equals("application/pdf")
				|| isImageType(mediaType);
	}


	/**
	 * TODO To refine.
	 */
	private boolean isImageType(final String mediaType) {
	    // Exact matches on four image types; the result also makes an item default to
	    // pre-paginated layout.
	    return mediaType.equals("image/jpeg")
	            || mediaType.equals("image/png")
	            || mediaType.equals("image/gif")
	            || mediaType.equals("image/svg+xml");
	}

	/**
	 * Compares hrefs as plain strings along the whole chain, with no path normalization.
	 */
	private OPFItem findItemByHref(final OPFItemRef ref, final String href) {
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
	 * Tried from most to least specific because DateFormat.parse(String) may stop before the end
	 * of the input; with "yyyy" first, "2012-05-01" would parse as the start of 2012.
	 */
	private final DateFormat[] mDataFormats = new DateFormat[] {
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz"),
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
		new SimpleDateFormat("yyyy-MM-dd'T'HH"),
	    new SimpleDateFormat("yyyy-MM-dd"),
	    new SimpleDateFormat("yyyy-MM"),
	    new SimpleDateFormat("yyyy"),
	};

	/**
	 * Returns the first successful parse or null when all formats fail; inputs without a zone are
	 * read in the default time zone.
	 */
	private Date parseDataString(final String input) {
		for (final DateFormat mDataFormat : mDataFormats) {
			try {
				// A failed pattern throws ParseException, which moves on to the next pattern.
				return mDataFormat.parse(input);
			} catch (final ParseException exception) {
				continue;
			}
		}
		return null;
	}

	/**
	 * Key is the local name after the prefix, e.g. "scroll" for "access:scroll"; null when no such
	 * meta was seen.
	 */
	public List<String> getAccessMetaProperties(final String property) {
		return mAccessMetaProperties.get(property);
	}

    /**
     * Returns the live map, including the built-in prefixes and those declared by the document.
     */
    public Map<String,String> getSupportedPrefixes() {
        return mPrefixes;
    }
}
