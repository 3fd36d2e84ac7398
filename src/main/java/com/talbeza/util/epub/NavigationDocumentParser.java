/*
 * Extracts navigation lists from an XHTML document with SAX: each nav element becomes one
 * NavigationList, whose heading is the text of the h1–h6 elements inside it and whose items come
 * from a and span elements. Handler receives the parser's events and sends XHTML-namespace start
 * and end tags to per-element methods, which keep nesting counters for ol, rp, rt and items.
 * HiddenHandler sees every tag first, so Handler can ask whether the current point lies inside an
 * element carrying a hidden attribute. Text and img alt values go to the heading while a heading
 * is open, and otherwise to the current item, except inside rp or rt. parse builds a new Handler
 * for each call, and that Handler appends one list per closed nav to the result.
 */
package com.talbeza.util.epub;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.talbeza.util.epub.EPUBPublication.NavigationItem;
import com.talbeza.util.epub.EPUBPublication.NavigationList;
import com.talbeza.util.epub.EPUBPublicationImpl.NavigationItemImpl;
import com.talbeza.util.epub.EPUBPublicationImpl.NavigationListImpl;

/**
 * HTML/XTHML文書からナビゲーション情報を抽出するSAXパーサーです。
 */
class NavigationDocumentParser
{
    /**
     * XHTML名前空間URI。
     */
    public static final String XHTML_NAMESPACE =
                                "http://www.w3.org/1999/xhtml";

    /**
     * EPUB名前空間URI。
     */
    public static final String EPUB_NAMESPACE = "http://www.idpf.org/2007/ops";

    /**
     * Compared against the SAX localName, so the prefix in the qualified name has no effect on
     * matching.
     */
    public static final String A_ELEMENT_NAME    = "a";
    public static final String IMG_ELEMENT_NAME   = "img";
    public static final String NAV_ELEMENT_NAME   = "nav";
    public static final String OL_ELEMENT_NAME    = "ol";
    public static final String RP_ELEMENT_NAME    = "rp";
    public static final String RT_ELEMENT_NAME    = "rt";
    public static final String SPAN_ELEMENT_NAME  = "span";

    /**
     * hidden, href and alt are looked up by qualified name with no namespace; only type is read in
     * the EPUB namespace, as epub:type.
     */
    public static final String ALT_ATTRIBUTE_NAME    = "alt";
    public static final String HIDDEN_ATTRIBUTE_NAME = "hidden";
    public static final String HREF_ATTRIBUTE_NAME   = "href";
    public static final String TYPE_ATTRIBUTE_NAME   = "type";

    /**
     * 空のURI定数。
     */
    private static final URI EMPTY_URI = URI.create("");

    /**
     * Matches one or more whitespace characters, so runs of spaces or newlines between epub:type
     * tokens act as one separator.
     */
    private static final Pattern SPACE_PATTERN = Pattern.compile("\\s+");

    /**
     * Accepts exactly two characters, 'h' followed by a digit from '1' to '6': "h3" passes, while
     * "h7", "hr" and "header" fail.
     */
    private static boolean isHeadingElementName(String localName)
    {
        return    localName.length() == 2
               && localName.charAt(0) == 'h'
               && '1' <= localName.charAt(1) && localName.charAt(1) <= '6';
    }

    /**
     * Returns null when the attribute is absent. Otherwise it trims first so that edge spaces
     * yield no empty token: " toc  landmarks " gives ["toc", "landmarks"]. A blank value gives one
     * empty-string element.
     */
    private static String[] splitPropertyValues(String propertyAttr)
    {
        if (propertyAttr == null)
        {
            return null;
        }
        return SPACE_PATTERN.split(propertyAttr.trim());
    }

    /**
     * ナビゲーション情報を特定するSAXのDefaultHandlerハンドラーです。
     *
     */
    private final static class Handler extends DefaultHandler
    {
        /**
         * URIのフィルターです。
         */
        private final URIFilter mUriFilter;

        /**
         * ナビゲーションリストを保持するリストです。
         */
        private final List<? super NavigationList> mResultLists;

        /**
         * nav要素を現在パース中であるかどうかを表すフラグです。
         */
        private boolean mIsParsingNavElement = false;

        /**
         * h1/h2/.../h6要素を現在パース中であるかどうかを表すフラグです。
         */
        private boolean mIsParsingHeading = false;

        /**
         * nav要素の子要素であるordered list要素に対するネストレベルです。
         */
        private int mOlNestLevel = 0;

        /**
         * ruby要素の子要素rp要素に対するネストレベルです。
         */
        private int mRpNestLevel = 0;

        /**
         * ruby要素の子要素rt要素に対するネストレベルです。
         */
        private int mRtNestLevel = 0;

        /**
         * a/span要素に対するネストレベルです。
         */
        private int mItemNestLevel = 0;

        /**
         * Each builder is created once per Handler and reused: the list builder is reset at every
         * nav start and the item builder at every outermost item start.
         */
        private final NavigationListBuilder mListBuilder =
                                                new NavigationListBuilder();
        private final NavigationItemBuilder mItemBuilder =
                                                new NavigationItemBuilder();

        /**
         * hidden属性の状態を管理するサブハンドラーです。
         */
        private final HiddenHandler mHiddenHandler = new HiddenHandler();

        /**
         * このクラスのコンストラクタです。
         * @param uriFilter               URIのフィルター
         * @param resultLists             ナビゲーション情報を保持するリスト
         */
        public Handler(URIFilter uriFilter,
                       List<? super NavigationList>  resultLists)
        {
            // The handler only ever appends to resultLists, one entry per nav end tag that closes
            // an open nav.
            mUriFilter   = uriFilter;
            mResultLists = resultLists;
        }

        /**
         * 要素の開始タグがパースされた時に呼び出されるメソッドです。
         * @see       org.xml.sax.helpers.DefaultHandler#startElement(String, String, String, Attributes)
         */
        @Override
        public void startElement(String uri,
                                 String localName,
                                 String qName,
                                 Attributes attributes)
                    throws SAXException
        {
            // HiddenHandler is given every tag before the namespace check, so its nesting count
            // balances across non-XHTML elements too. The matching call in endElement is also
            // placed before that check.
            mHiddenHandler.startElement(uri, localName, qName, attributes);

            // 本クラスは、XHTML名前空間のIRIを持つ要素を解析するため、
            // XHTML名前空間以外の名前空間URIを持つ要素を無視します。
            if (!uri.contentEquals(XHTML_NAMESPACE))
            {
                return;
            }

            // Both a and span open an item here and close it in endElement. img has no end-side
            // branch because it only contributes alt text when it starts.
            if (isHeadingElementName(localName))  // h要素か？
            {
                startHeadingElement(attributes);
            }
            else if (localName.contentEquals(A_ELEMENT_NAME) /* a要素か？ */)
            {
                startItem(attributes);
            }
            else if (localName.contentEquals(IMG_ELEMENT_NAME))  // img要素か？
            {
                startImgElement(attributes);
            }
            else if (localName.contentEquals(NAV_ELEMENT_NAME))  // nav要素か？
            {
                startNavElement(attributes);
            }
            else if (localName.contentEquals(OL_ELEMENT_NAME))  // ol要素か？
            {
                startOlElement(attributes);
            }
            else if (localName.contentEquals(RP_ELEMENT_NAME))  // rp要素か？
            {
                startRpElement(attributes);
            }
            else if (localName.contentEquals(RT_ELEMENT_NAME))  // rt要素か？
            {
                startRtElement(attributes);
            }
            else if (localName.contentEquals(SPAN_ELEMENT_NAME)
                    /* span要素か？ */)
            {
                startItem(attributes);
            }
        }

        /**
         * Starts a new list and clears the heading flag and the ol and item counters, so state
         * from an earlier nav does not carry over.
         */
        private void startNavElement(Attributes attributes)
        {
            mIsParsingNavElement = true;
            mIsParsingHeading    = false;
            mOlNestLevel         = 0;
            mItemNestLevel       = 0;

            mListBuilder.initialize();
            // With no epub:type attribute, splitPropertyValues returns null and the list's types
            // stay null.
            String typeAttr = attributes.getValue(EPUB_NAMESPACE,
                                                  TYPE_ATTRIBUTE_NAME);
            String[] types = splitPropertyValues(typeAttr);
            mListBuilder.setTypes(types);
        }

        /**
         * Headings outside a nav are ignored. The flag stays false, so their text is routed
         * nowhere.
         */
        private void startHeadingElement(Attributes attributes)
        {
            if (!mIsParsingNavElement)
            {
                return;
            }

            // The newline separates successive headings in one nav. create() trims the result, so
            // <h2>A</h2><h3>B</h3> gives "\nA\nB", which becomes "A\nB".
            mIsParsingHeading = true;

            // 各見出し要素の先頭に改行を入れます。
            mListBuilder.appendHeadingText("\n");
        }

        /**
         * ol depth is counted only inside a nav. startItem turns it into an item nest level of
         * depth minus one.
         */
        private void startOlElement(@SuppressWarnings("unused") Attributes attributes)
        {
            if (!mIsParsingNavElement)
            {
                return;
            }
            mOlNestLevel++;
        }

        /**
         * While an rp or rt is open, characters and startImgElement drop text, so ruby annotations
         * stay out of captions: <ruby>漢<rp>(</rp><rt>かん</rt><rp>)</rp></ruby> contributes only
         * "漢".
         */
        private void startRpElement(@SuppressWarnings("unused") Attributes attributes)
        {
            if (!mIsParsingNavElement)
            {
                return;
            }
            mRpNestLevel++;
        }

        private void startRtElement(@SuppressWarnings("unused") Attributes attributes)
        {
            if (!mIsParsingNavElement)
            {
                return;
            }
            mRtNestLevel++;
        }

        /**
         * mItemNestLevel counts open a/span elements inside the nav. Only the outermost one starts
         * a new item, and any inner ones feed that same item.
         */
        private void startItem(Attributes attributes)
        {
            if (!mIsParsingNavElement)
            {
                return;
            }

            // The test uses the value before the increment, so it is true for every element except
            // the outermost. For <span><a href="c1.xhtml">…</a></span>, the span sets no URI and
            // the inner a supplies one.
            if (mItemNestLevel++ > 0)
            {
                // ネストした要素では、URIが未設定の場合のみhrefを利用します。
                if (!mItemBuilder.isURISet())
                {
                    String hrefAttr = attributes.getValue(HREF_ATTRIBUTE_NAME);
                    mItemBuilder.setURI(toUri(hrefAttr));
                }
                return;
            }

            // An outermost element resets the caption, URI, types, level and hidden flag before
            // filling them from this element.
            mItemBuilder.initialize();

            String typeAttr = attributes.getValue(EPUB_NAMESPACE,
                                                  TYPE_ATTRIBUTE_NAME);
            String[] types = splitPropertyValues(typeAttr);
            mItemBuilder.setTypes(types);

            String hrefAttr = attributes.getValue(HREF_ATTRIBUTE_NAME);
            mItemBuilder.setURI(toUri(hrefAttr));
            // An item in a top-level ol gets level 0, and one in ol>li>ol gets 1. Outside any ol
            // the value would be -1, which is clamped to 0 so that setNestLevel does not throw.
            mItemBuilder.setNestLevel(Math.max(mOlNestLevel - 1, 0));
            // HiddenHandler has already processed this element's start, so a hidden attribute on
            // the a or span itself marks the item hidden.
            mItemBuilder.setHidden(mHiddenHandler.isHidden());
        }

        /**
         * A missing href gives null, which leaves the URI unset so a nested element can still
         * supply one. When the filter rejects an href, EMPTY_URI is used instead; that counts as
         * set, so later nested hrefs are ignored.
         */
        private URI toUri(String uriSpec)
        {
            if (uriSpec == null)
            {
                return null;
            }

            URI uri = mUriFilter.filter(uriSpec);
            return (uri != null) ? uri : EMPTY_URI;
        }

        /**
         * No nav check is needed here: the heading flag and item counter can only become active
         * inside a nav. An img without alt contributes nothing.
         */
        private void startImgElement(Attributes attributes)
        {
            String altAttr = attributes.getValue(ALT_ATTRIBUTE_NAME);
            if (altAttr == null)
            {
                return;
            }
            if (mRpNestLevel > 0 || mRtNestLevel > 0)
            {
                return;
            }

            // A heading takes precedence over an item, so the alt of an img inside an a that sits
            // in an h2 goes to the heading.
            if (mIsParsingHeading)
            {
                mListBuilder.appendHeadingText(altAttr);
            }
            else if (mItemNestLevel > 0)
            {
                mItemBuilder.appendCaption(altAttr);
            }
        }

        /**
         * 要素のテキストデータが出現した時に呼び出されるメソッドです。
         * @see       org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        @Override
        public void characters(char[] ch, int start, int length)
                    throws SAXException
        {
            // Same routing as img alt: rp/rt content is dropped, heading text wins over item text,
            // and text outside both is discarded. For example, a link inside an h2 adds its text
            // to the heading, not to the item caption.
            if (mRpNestLevel > 0 || mRtNestLevel > 0)
            {
                return;
            }

            if (mIsParsingHeading)  // ナビゲーションのタイトルをパース中か？
            {
                mListBuilder.appendHeadingText(ch, start, length);
            }
            else if (mItemNestLevel > 0)  // リスト項目中か？
            {
                mItemBuilder.appendCaption(ch, start, length);
            }
        }

        /**
         * 要素の終了タグがパースされた時に呼び出されるメソッドです。
         * @see       org.xml.sax.helpers.DefaultHandler#endElement(String, String, String)
         */
        @Override
        public void endElement(String uri, String localName, String qName)
                    throws SAXException
        {
            // Kept before the namespace check, mirroring startElement, so HiddenHandler sees every
            // end tag.
            mHiddenHandler.endElement(uri, localName, qName);

            // 本クラスは、XHTML名前空間のIRIを持つ要素を解析するため、
            // XHTML名前空間以外の名前空間URIを持つ要素は無視します。
            if (!uri.contentEquals(XHTML_NAMESPACE))
            {
                return;
            }

            if (isHeadingElementName(localName))  // h要素か？
            {
                endHeadingElement();
            }
            else if (localName.contentEquals(A_ELEMENT_NAME) /* a要素か？ */)
            {
                endItem();
            }
            else if (localName.contentEquals(NAV_ELEMENT_NAME))  // nav要素か？
            {
                endNavElement();
            }
            else if (localName.contentEquals(OL_ELEMENT_NAME))  // ol要素か？
            {
                endOlElement();
            }
            else if (localName.contentEquals(RP_ELEMENT_NAME))  // rp要素か？
            {
                endRpElement();
            }
            else if (localName.contentEquals(RT_ELEMENT_NAME))  // rt要素か？
            {
                endRtElement();
            }
            else if (localName.contentEquals(SPAN_ELEMENT_NAME) /* span要素か？ */)
            {
                endItem();
            }
        }

        /**
         * The flag is cleared before the list is built, so further nav end tags add nothing until
         * another nav starts.
         */
        private void endNavElement()
        {
            if (!mIsParsingNavElement)
            {
                return;
            }
            mIsParsingNavElement = false;
            // The list holds the heading and items gathered since startNavElement. Lists are
            // appended in document order.
            NavigationList list = mListBuilder.create();
            mResultLists.add(list);
        }

        private void endHeadingElement()
        {
            mIsParsingHeading = false;
        }

        private void endOlElement()
        {
            mOlNestLevel--;
        }

        private void endRpElement()
        {
            if (!mIsParsingNavElement)
            {
                return;
            }
            mRpNestLevel--;
        }

        private void endRtElement()
        {
            if (!mIsParsingNavElement)
            {
                return;
            }
            mRtNestLevel--;
        }

        /**
         * End tags of a/span with no open item, such as those outside a nav, are ignored.
         */
        private void endItem()
        {
            if (mItemNestLevel <= 0)
            {
                return;
            }

            // Only the end tag that matches the outermost start emits an item. For span>a the
            // count goes 1, 2, then the a end brings it to 1 and returns, and the span end brings
            // it to 0 and creates the item.
            if (--mItemNestLevel != 0)
            {
                return;
            }

            NavigationItem item = mItemBuilder.create();
            mListBuilder.addItem(item);
        }
    }

    /**
     * hidden属性を管理するサブハンドラークラスです。
     */
    private final static class HiddenHandler extends DefaultHandler
    {
        /**
         * hidden属性を持つ要素が出現し、なおかつ、その子要素をパース中であるかどうかを
         * 表すフラグです。
         */
        private boolean mIsHidden = false;

        /**
         * hidden属性を持つ要素と、その子要素のネストを管理するためのカウンタです。
         */
        private int mNestLevel = 0;

        /**
         * 要素の開始タグがパースされた時に呼び出されるメソッドです。
         * @see       org.xml.sax.helpers.DefaultHandler#startElement(String, String, String, Attributes)
         */
        @Override
        public void startElement(String uri,
                                 String localName,
                                 String qName,
                                 Attributes attributes)
                    throws SAXException
        {
            // Once hidden, every start tag is counted, whatever its name or attributes, so the end
            // tag that closes the hidden element can be recognised by the count alone.
            if (mIsHidden)
            {
                mNestLevel++;
                return;
            }
            // Only the presence of the attribute is tested; any value counts.
            String hiddenAttr = attributes.getValue(HIDDEN_ATTRIBUTE_NAME);
            if (hiddenAttr != null)
            {
                mIsHidden   = true;
                mNestLevel = 1;
            }
        }

        /**
         * 要素の終了タグがパースされた時に呼び出されるメソッドです。
         * @see       org.xml.sax.helpers.DefaultHandler#endElement(String, String, String)
         */
        @Override
        public void endElement(@SuppressWarnings("unused") String uri,
                               @SuppressWarnings("unused") String localName,
                               @SuppressWarnings("unused") String qName)
                    throws SAXException
        {
            // For <div hidden><p>…</p></div>, the count goes 1, 2, 1, 0, and the div's own end tag
            // clears the flag.
            if (!mIsHidden)
            {
                return;
            }
            assert mNestLevel > 0;
            mNestLevel--;
            if (mNestLevel == 0)
            {
                mIsHidden = false;
            }
        }

        /**
         * True from the hidden element's start tag through its end tag, both inclusive.
         */
        public boolean isHidden()
        {
            return mIsHidden;
        }
    }

    /**
     * Created once in the constructor and reused by every parse call.
     */
    private final SAXParser mParser;

    /**
     * コンストラクタです。
     * @throws SAXException  SAXパーサーが生成できない時
     */
    public NavigationDocumentParser() throws SAXException
    {
        // Namespace awareness makes SAX fill in uri and localName. Without it, uri would be empty
        // and every element would fail the XHTML namespace check.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);

        // 外部実体と外部DTDを読み込まないようにします（未対応のパーサーでは無視します）。
        try
        {
            factory.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            factory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            factory.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);
        }
        catch (ParserConfigurationException e)
        {
            // 未対応の機能のため無視します。
        }
        catch (SAXException e)
        {
            // 未対応の機能のため無視します。
        }

        // newSAXParser can also throw SAXException, which propagates to the caller of this
        // constructor.
        try
        {
            mParser = factory.newSAXParser();
        }
        catch (ParserConfigurationException e)
        {
            // あり得ないエラーです。
            throw new AssertionError(e);
        }
    }

    /**
     * ナビゲーションリストを生成するビルダーです。
     */
    private final static class NavigationListBuilder
    {
        /**
         * mHeading gathers heading text, including the separating newlines. mItems keeps items in
         * document order. mTypes is null when the nav had no epub:type.
         */
        private final StringBuilder mHeading;
        private final List<NavigationItem> mItems;
        private List<String> mTypes;

        public NavigationListBuilder()
        {
            mHeading = new StringBuilder();
            mItems   = new ArrayList<NavigationItem>();
            mTypes   = null;
        }

        /**
         * Called at each nav start so that one builder can serve several nav elements in turn.
         */
        public void initialize()
        {
            mHeading.setLength(0);
            mItems.clear();
            mTypes = null;
        }

        /**
         * The array from splitPropertyValues arrives as the varargs array itself. Arrays.asList
         * wraps it as a fixed-size list, and a null array gives null types rather than an empty
         * list.
         */
        public void setTypes(String... types)
        {
            mTypes = (types != null) ? Arrays.asList(types) : null;
        }

        public void appendHeadingText(CharSequence headingElementText)
        {
            mHeading.append(headingElementText);
        }

        public void appendHeadingText(char[] ch, int start, int length)
        {
            mHeading.append(ch, start, length);
        }

        public void addItem(NavigationItem item)
        {
            mItems.add(item);
        }

        /**
         * Returns null when nothing was appended, and otherwise the trimmed text: "\nContents "
         * becomes "Contents". A heading of only whitespace yields "" rather than null.
         */
        public NavigationList create()
        {
            String heading = (mHeading.length() != 0)
                             ? mHeading.toString().trim() : null;
            return new NavigationListImpl(heading, mItems, mTypes);
        }
    }

    /**
     * ナビゲーションエントリを生成するビルダーです。
     */
    private final static class NavigationItemBuilder
    {
        /**
         * Holds the state of one item between the start of the outermost a/span and its end.
         */
        private int mNestLevel;
        private URI mUri;
        private final StringBuilder mCaption;
        private List<String> mTypes;
        private boolean mIsHidden;

        public NavigationItemBuilder()
        {
            mNestLevel = 0;  // トップレベルの要素がデフォルトです。
            mUri       = null;
            mCaption   = new StringBuilder();
            mTypes     = null;
            mIsHidden  = false;
        }

        /**
         * Negative levels are rejected with IllegalArgumentException. startItem clamps before
         * calling, so it never triggers this.
         */
        public void setNestLevel(int nestLevel)
        {
            if (nestLevel < 0)
            {
                throw new IllegalArgumentException();
            }
            mNestLevel = nestLevel;
        }

        public void setTypes(String... types)
        {
            mTypes = (types != null) ? Arrays.asList(types) : null;
        }

        public void setURI(URI uri)
        {
            mUri = uri;
        }

        /**
         * Also true for EMPTY_URI, which blocks nested hrefs after a filtered-out one.
         */
        public boolean isURISet()
        {
            return mUri != null;
        }

        public void appendCaption(CharSequence caption)
        {
            mCaption.append(caption);
        }

        public void appendCaption(char[] ch, int start, int length)
        {
            mCaption.append(ch, start, length);
        }

        public void setHidden(boolean isHidden)
        {
            mIsHidden = isHidden;
        }

        /**
         * Goes through setURI and setNestLevel, so the reset follows the same rules as normal
         * setting.
         */
        public void initialize()
        {
            mCaption.setLength(0);
            setURI(null);
            setNestLevel(0);
            mTypes = null;
            mIsHidden  = false;
        }

        public NavigationItem create()
        {
            // キャプションはtrimせずにそのまま使います。
            String caption = mCaption.toString();
            // Types, URI, level and hidden flag are those captured at the outermost element's
            // start, except a URI that a nested element filled in.
            return new NavigationItemImpl(caption, mUri, mNestLevel, mTypes, mIsHidden);
        }
    }

    /**
     * このメソッドは入力された解析対象文書からナビゲーション情報を抽出し、
     * ナビゲーションリストのリストを返します。
     *
     * @param uriFilter      URIのフィルター
     * @param input          XHTML解析対象文書
     * @return               ナビゲーション情報を持つNavigationList型の変更不可能なリスト
     * @exception IOException このパーサーが解析対象文書を読み出せない時
     * @exception SAXException このパーサーが解析対象文書を処理できない時
     */
    public List<? extends NavigationList> parse(URIFilter uriFilter,
                                                InputSource input)
                throws IOException, SAXException
    {
        // A new list is created for each call, so results never mix between documents.
        List<NavigationList> lists = new ArrayList<NavigationList>();

        // SAXパーサーによる解析を行い、ナビゲーションリストを取得します。
        mParser.parse(input, new Handler(uriFilter, lists));

        // Callers cannot modify the returned list. It is empty when the document has no nav
        // element.
        lists = Collections.unmodifiableList(lists);

        return lists;
    }
}
