/*
 * Parses NCX XML with a namespace-aware SAX parser and collects every navPoint in the NCX
 * namespace, with its labels, target URI, play order and nesting depth, in the order its start tag
 * appears. Each parse() call creates a fresh ParserHandler, which drives one reusable
 * NavPointBuilder and one NavLabelBuilder. A point is emitted when the next navPoint starts or
 * when its own end tag arrives, whichever comes first. Label text is gathered only between
 * navLabel tags and then trimmed. Content src values go through the URIFilter, with an empty URI
 * as the fallback. External entities and the external DTD are switched off where the parser
 * supports it.
 */
package com.talbeza.util.epub;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * NCX(*.ncx)にあるNavigationを解析するためのクラスです。
 */
final class NCXParser
{
    /**
     * XML namespace of NCX elements.
     */
    public static final String NCX_NAMESPACE = "http://www.daisy.org/z3986/2005/ncx/";
    /**
     * Element name of ncx:content.
     */
    public static final String CONTENT_ELEMENT_NAME = "content";
    /**
     * Element name of ncx:navPoint.
     */
    public static final String NAV_POINT_ELEMENT_NAME = "navPoint";
    /**
     * Element name of ncx:navLabel.
     */
    public static final String NAV_LABEL_ELEMENT_NAME = "navLabel";
    /**
     * Atribute name of "playOrder" in ncx:navPoint.
     */
    public static final String PLAY_ORDER_ATTRIBUTE_NAME = "playOrder";
    /**
     * Attribute name of "src" in ncx:content.
     */
    public static final String SRC_ATTRIBUTE_NAME = "src";
    /**
     * Atribute name of "xml:lang" in ncx:navLabel.
     */
    public static final String XML_LANG_ATTRIBUTE_NAME = "xml:lang";
    
    /**
     * ポイントに指定がないときのプレイオーダーの値
     */
    private static final int DEFAULT_PLAY_ORDER = 1;
    
    /**
     * filter()が失敗したときに返す空URI
     */
    private static final URI EMPTY_URI = URI.create("");
    
    private final URIFilter mUriFilter;
    /**
     * One SAX parser, created in the constructor and reused by every parse call.
     */
    private final SAXParser mParser;
    
    /**
     * SAXParserのコールバック
     */
    private static final class ParserHandler
        extends DefaultHandler
    {
        private final URIFilter mUriFilter;
        
        /**
         * Depth of the navPoint elements open at this moment. It is incremented at each start tag
         * and decremented at each end tag, and never goes below 0.
         */
        private int mNavPointNestLevel = 0;
        private final NavPointBuilder mNavPointBuilder = new NavPointBuilder();
        /**
         * True while the builder holds a point that has not yet been added to mNavPoints.
         */
        private boolean mHasUncreatedNavPoint = false;
        
        private final NavLabelBuilder mNavLabelBuilder = new NavLabelBuilder();
        /**
         * Gates characters() so that only text inside a navLabel is collected.
         */
        private boolean mIsParsingNavLabel = false;
        private final List<NCX.NavPoint> mNavPoints = new ArrayList<NCX.NavPoint>();
        
        public ParserHandler(URIFilter uriFilter)
        {
            mUriFilter = uriFilter;
        }
        
        /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            // Elements outside the NCX namespace are ignored entirely. This relies on the factory
            // being namespace-aware, so that uri and localName are filled in.
            if (!uri.contentEquals(NCX_NAMESPACE)) {
                return;
            }
            
            if (localName.contentEquals(NAV_POINT_ELEMENT_NAME)) {
                startNavPointElement(attributes);
            } else if (localName.contentEquals(NAV_LABEL_ELEMENT_NAME)) {
                startNavLabelElement(attributes);
            } else if (localName.contentEquals(CONTENT_ELEMENT_NAME)) {
                startContentElement(attributes);
            }
        }

        private void startNavPointElement(Attributes attributes)
        {
            // The open point is emitted first, so a parent is added before its children. Labels or
            // content that a parent has after its first child navPoint no longer reach it, because
            // the builder has been reset for the child.
            finishCurrentNavPoint();
            
            mHasUncreatedNavPoint = true;
            mNavPointBuilder.initialize();
            // The depth is recorded before the increment. For navMap > A > B, A gets level 0 and B
            // gets level 1.
            mNavPointBuilder.setNestLevel(mNavPointNestLevel);
            mNavPointBuilder.setPlayOrder(extractPlayOrder(attributes));
            mNavPointNestLevel++;
        }

        private void finishCurrentNavPoint()
        {
            if (!mHasUncreatedNavPoint) {
                return;
            }
            
            mNavPoints.add(mNavPointBuilder.createNavPoint());
            mHasUncreatedNavPoint = false;
        }

        private int extractPlayOrder(Attributes attributes)
        {
            // Worked cases: an absent attribute gives 1, "abc" gives 1, "0" or "-3" gives 1, and
            // "7" gives 7. The clamp is required because setPlayOrder throws for values at or
            // below 0.
            int playOrder = DEFAULT_PLAY_ORDER;
            String playOrderString = attributes.getValue(PLAY_ORDER_ATTRIBUTE_NAME);
            if (playOrderString != null) {
                try {
                    playOrder = Integer.parseInt(playOrderString);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            if (playOrder <= 0) {
                playOrder = DEFAULT_PLAY_ORDER;
            }
            return playOrder;
        }

        private void startNavLabelElement(Attributes attributes)
        {
            mIsParsingNavLabel = true;
            mNavLabelBuilder.initialize();
            // The language is null when xml:lang is absent.
            mNavLabelBuilder.setLang(attributes.getValue(XML_LANG_ATTRIBUTE_NAME));
        }

        private void startContentElement(Attributes attributes)
        {
            // A missing src, or a null result from the filter, becomes EMPTY_URI, because setURI
            // throws on null. The value goes to the point open at this moment, and a later content
            // element overwrites an earlier one.
            URI uri = null;
            String src = attributes.getValue(SRC_ATTRIBUTE_NAME);
            if (src != null) {
                uri = mUriFilter.filter(src);
            }
            if (uri == null) {
                uri = EMPTY_URI;
            }
            mNavPointBuilder.setURI(uri);
        }
        
        /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (!uri.contentEquals(NCX_NAMESPACE)) {
                return;
            }
            if (localName.contentEquals(NAV_POINT_ELEMENT_NAME)) {
                endNavPointElement();
            } else if (localName.contentEquals(NAV_LABEL_ELEMENT_NAME)) {
                endNavLabelElement();
            }
        }

        private void endNavPointElement()
        {
            // Emits the point unless the start of a child navPoint already did so. For a parent
            // whose children have closed, nothing is pending here and only the depth drops.
            finishCurrentNavPoint();
            if (mNavPointNestLevel > 0) {
                mNavPointNestLevel--;
            }
        }

        private void endNavLabelElement()
        {
            // An end tag with no matching start is ignored, so a label is never added twice.
            if (!mIsParsingNavLabel) {
                return;
            }
            // The label is attached to whichever point the builder currently holds.
            mNavPointBuilder.addNavLabel(mNavLabelBuilder.createNavLabel());
            mIsParsingNavLabel = false;
        }
        
        /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            if (mIsParsingNavLabel) {
                // SAX may split text into several chunks, and all of them are appended. Whitespace
                // and the text of nested elements such as text are included, and createNavLabel
                // trims the result later.
                mNavLabelBuilder.addText(ch, start, length);
            }
        }

        public NCX createNewNCX()
        {
            // Wraps this handler's own list; since every parse uses a new handler, no two NCX
            // objects share it.
            return new NCX(Collections.unmodifiableList(mNavPoints));
        }
    }

    /**
     * NavPointを構築するビルダークラス
     */
    private static final class NavPointBuilder
    {
        private int mNestLevel;
        private int mPlayOrder;
        /**
         * Labels are kept in document order; the first one becomes the point's caption.
         */
        private final List<NCX.NavLabel> mNavLabels = new ArrayList<NCX.NavLabel>(1); 
        private URI mUri;
        
        public NavPointBuilder()
        {
            initialize();
        }

        /**
         * ビルダーの状態を初期化します
         */
        public void initialize()
        {
            mNestLevel = 0;
            mPlayOrder = DEFAULT_PLAY_ORDER;
            // Clearing the labels here is safe only because createNavPoint copies them.
            mNavLabels.clear();
            mUri = EMPTY_URI;
        }
        
        /**
         * ネストレベルを追加します
         * @param nestLevel ナビゲーションのネストレベル
         * @throws IllegalArgumentException {@code nestLevel}が0未満の場合
         */
        public void setNestLevel(int nestLevel)
        {
            if (nestLevel < 0) {
                throw new IllegalArgumentException();
            }
            mNestLevel = nestLevel;
        }
        
        /**
         * プレイオーダーを指定します
         * @param playOrder プレイオーダー
         * @throws IllegalArgumentException {@code playOrder}が0以下の場合
         */
        public void setPlayOrder(int playOrder)
        {
            if (playOrder <= 0) {
                throw new IllegalArgumentException();
            }
            mPlayOrder = playOrder;
        }

        /**
         * ラベルを追加します
         * @param navLabel ナビゲーションのラベル
         * @throws NullPointerException navLabelがnullの場合
         */
        public void addNavLabel(NCX.NavLabel navLabel)
        {
            if (navLabel == null) {
                throw new NullPointerException();
            }
            mNavLabels.add(navLabel);
        }

        /**
         * URIを設定します
         * @param uri ナビゲーションが参照するリソースURI
         * @throws NullPointerException uriがnullの場合
         */
        public void setURI(URI uri)
        {
            if (uri == null) {
                throw new NullPointerException();
            }
            mUri = uri;
        }
        
        /**
         * NavPointを作成します。
         * このメソッドを呼び出した後もビルダーの状態は変化しないため、複数のNavPointを生成することが出来ます。
         * @return NavPoint
         */
        public NCX.NavPoint createNavPoint()
        {
            // Copies the labels so that the next initialize() clear cannot change a point that has
            // already been built.
            List<NCX.NavLabel> navLabels = new ArrayList<NCX.NavLabel>(mNavLabels);
            navLabels = Collections.unmodifiableList(navLabels);
            return new NCX.NavPoint(mNestLevel, mPlayOrder, navLabels, mUri);
        }
    }
    
    /**
     * NavLabelオブジェクトを作成するためのビルダークラス
     */
    private static final class NavLabelBuilder
    {
        private String mLang;
        private final StringBuilder mText = new StringBuilder();
        
        /**
         * ビルダーの状態を初期化します
         */
        public void initialize()
        {
            // Lang returns to null so that a label without xml:lang does not inherit the previous
            // one.
            mLang = null;
            mText.setLength(0);
        }
        
        /**
         * 言語を指定します
         * @param lang ナビゲーションのラベル言語
         */
        public void setLang(String lang)
        {
            mLang = lang;
        }
        
        /**
         * ラベルテキストを追加します。
         * @param buf ラベルテキストを含む文字配列
         * @param start テキストの開始位置
         * @param len テキストの文字数
         */
        public void addText(char[] buf, int start, int len)
        {
            mText.append(buf, start, len);
        }
        
        /**
         * NavLabelオブジェクトを作成します。
         * この操作後もビルダーの状態は変化しないため、複数のNavLabelオブジェクトを作成することが出来ます。
         * @return NavLabelオブジェクト
         */
        public NCX.NavLabel createNavLabel()
        {
            // Trimming strips the layout whitespace: "\n  Chapter 1\n" becomes "Chapter 1".
            String text = mText.toString().trim();
            return new NCX.NavLabel(mLang, text);
        }
    }

    
    /**
     * NCXParserを構築します
     * @throws SAXException XMLパーサ関連の問題が起きたとき
     */
    public NCXParser(URIFilter uriFilter) throws SAXException
    {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // This must be enabled, otherwise startElement would not receive the NCX namespace URI and
        // local names, and no element would match.
        parserFactory.setNamespaceAware(true);
        try {
            mParser = parserFactory.newSAXParser();
        } catch (ParserConfigurationException e) {
            // コンフィグレーションは正しいはずなのに不正な入力を与えたというアサートを行う。
            throw new AssertionError(e);
        }
        try {
            // 外部エンティティを読み込まない
            mParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
            mParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            mParser.getXMLReader().setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // 対応していないパーサでは既定の設定のまま
        }
        mUriFilter = uriFilter;
    }

    /**
     * 入力ソースを解析しNCXを構築します
     * @param inputSource NCXのXML
     * @return 解析されたNCX
     * @throws IOException 入出力処理で問題が起こったとき
     * @throws SAXException 解析中に問題が起こったとき
     */
    public NCX parse(InputSource inputSource) throws IOException, SAXException
    {
        // A new handler per call keeps the state of one parse from reaching the next. If parsing
        // throws, no NCX is returned.
        ParserHandler handler = new ParserHandler(mUriFilter);

        mParser.parse(inputSource, handler);

        return handler.createNewNCX();
    }
}
