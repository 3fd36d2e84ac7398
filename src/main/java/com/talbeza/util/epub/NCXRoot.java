/*
 * Loads an NCX document into a DOM and exposes its navigation points as a map ordered by play
 * order. The constructor parses the stream and selects navPoint elements at any depth under navMap
 * with XPath. It wraps each one in a NavPoint, collects them in a set sorted by play order, and
 * then copies that set into a NavMap. Each NavPoint reads its id, playOrder and first content src
 * at construction, while its default label is looked up from the stored DOM node on each call. A
 * parse failure leaves the map empty, an XPath failure keeps the points added before it, and the
 * stream is closed in every case.
 */
package com.talbeza.util.epub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NCXRoot
{
    public class NavInfo
    {
        
    }
    
    public class NavLabel
    {
        
    }
    
    public class NavMap
    {

        /**
         * Points in ascending play order, as copied from the sorted set.
         */
        private final List<NavPoint> mOrderdList;
        
        private NavMap()
        {
            mOrderdList = Collections.emptyList(); 
        }
        
        private NavMap(SortedSet<NavPoint> child)
        {
            // Copying a SortedSet into an ArrayList keeps its ascending order.
            mOrderdList = new ArrayList<NavPoint>(child);        
        }
        
        public List<NavPoint> getNavPoints()
        {
            return mOrderdList;
        }
    }
    
    public class NavPoint
    {
        /**
         * Stored when the playOrder attribute is missing or is not an integer.
         */
        public static final int INVALID_PLAY_ORDER = -1;
        
        /**
         * Kept so that getDefaultLabel can query the node after construction.
         */
        private final Node mSelf;
        private final String mId;
        private final int mPlayOrder;
        private final String mContentSrc;
        
        private String getAttributeTextContent(NamedNodeMap attrs, String name, String defaultValue)
        {
            // Attributes are null for nodes that are not elements; the default is returned then.
            if (attrs == null) {
                return defaultValue;
            }
            
            Node node = attrs.getNamedItem(name);
            
            if (node == null) {
                return defaultValue;
            }
            
            // For an attribute node, the text content is its value.
            return node.getTextContent();
        }
        
        public NavPoint(Node self) throws XPathException
        {
            String id = "";
            String src = "";
            int playOrder = INVALID_PLAY_ORDER;
            // A null node yields id "", src "" and INVALID_PLAY_ORDER.
            if (self != null) {
                NamedNodeMap attrs = self.getAttributes();
                id = getAttributeTextContent(attrs, "id", "");
                try {
                    // A missing attribute gives "", which parseInt rejects, so the value stays -1.
                    // "4" gives 4, and a negative value such as "-2" is kept as it is.
                    playOrder = Integer.parseInt(getAttributeTextContent(attrs, "playOrder", ""));
                } catch (NumberFormatException e) {
                    // 数値でない場合はINVALID_PLAY_ORDERのまま
                }

                // Only the first content child is read; the src values of later ones are ignored.
                Node content = (Node)mSelectFirstContent.evaluate(self, XPathConstants.NODE);
                if (content != null) {
                    src = getAttributeTextContent(content.getAttributes(), "src", "");
                }
            }
            mSelf = self;
            mId = id;
            mPlayOrder = playOrder;
            mContentSrc = src;
        }

        
        public String getContentSrc()
        {
            return mContentSrc;
        }
        
        public String getId()
        {
            return mId;
        }
        
        public int getPlayOrder()
        {
            return mPlayOrder;
        }
        
        public String getDefaultLabel()
        {
            String result = null;
            try {
                // Relative to the point: the first navLabel/text element. Its whole text content
                // is returned untrimmed, or null when there is no such element.
                Node text = (Node)mSelectLabelText.evaluate(mSelf, XPathConstants.NODE);
                if (text != null) {
                    result = text.getTextContent();
                }
            } catch (DOMException e) {
                // 何もしない
            } catch (XPathException e) {
                // 取得できない場合はこのポイントにラベルはついていないと判断してnullを返す
            }
            return result;
        }
    }
    
    public class NavList
    {
        
    }
    
    public class PageList
    {
        
    }
    
    public NCXRoot(InputStream is) throws IOException
    {
        // Orders points by ascending play order, computed as lhs minus rhs.
        SortedSet<NavPoint> tmpSet = new TreeSet<NavPoint>(new Comparator<NavPoint>()
        {

            @Override
            public int compare(NavPoint lhs, NavPoint rhs)
            {
                return lhs.getPlayOrder() - rhs.getPlayOrder();
            }
        });
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // 外部エンティティを読み込まない
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // 対応していないパーサでは既定の設定のまま
            }
            DocumentBuilder builder = dbf.newDocumentBuilder();
            
            // Points are collected only after a successful parse, so a SAXException here leaves
            // the set empty. An IOException is not caught, so it leaves the constructor after the
            // finally block.
            Document doc = builder.parse(is);
            // Under XPath rules, navMap[1] selects each navMap that is the first navMap child of
            // its parent. The //navPoint step flattens nested points in document order.
            XPathExpression selectNavPoint = mXPath.compile("//navMap[1]//navPoint");
            NodeList list = (NodeList) selectNavPoint.evaluate(doc, XPathConstants.NODESET);
            
            for (int i = 0; i < list.getLength(); i++) {
                tmpSet.add(new NavPoint(list.item(i)));
            }
        } catch (ParserConfigurationException e) {
            // 既定のオプションでデフォルトのドキュメントビルダーを同じインスタンスで作っているので
            // 既定のオプションで例外が発生することは無いはず。発生した場合は開発者の設定ミス
            throw new Error(e);
        } catch (SAXException e) {
            // 解析できなかった場合はそこまでに得られたポイントだけを使う
        } catch (XPathException e) {
            // XPathの評価に失敗した場合はそこまでに得られたポイントだけを使う
        } finally {
            // Runs on success and on every exception, so the stream is always closed.
            is.close();
        }
        mMap = new NavMap(tmpSet);
    }
    
    public NavMap getNavMap()
    {
        return mMap;
    }
    
    public Set<NavList> getNavLists()
    {
        return null;
    }
    
    public PageList getPageList()
    {
        return null;
    }
    
    private final NavMap mMap;
    
    /**
     * Shared by all instances; it compiles both the constructor's query and the per-point
     * expressions below.
     */
    private static final XPath mXPath = XPathFactory.newInstance().newXPath();
    private static final XPathExpression mSelectFirstContent;
    private static final XPathExpression mSelectLabelText;
        
    static {
        XPathExpression selectFirstContent = null;
        XPathExpression selectLabelText = null;
        try {
            // Both expressions are evaluated relative to a navPoint node.
            selectFirstContent = mXPath.compile("content[1]");
            selectLabelText = mXPath.compile("navLabel/text");
        } catch (XPathExpressionException e) {
            // 上記は固定文字列なので投げられないはず
        }
        mSelectFirstContent = selectFirstContent;
        mSelectLabelText = selectLabelText;
    }
    
}
