package com.talbeza.util.epub;

import java.util.Date;
import java.util.List;

/**
 * EPUB出版物を表します。
 *
 */
public interface EPUBPublication {

    /**
     * Contract for entries returned by NavigationList.getItems(). NavPoint extends it, so NavPoint
     * values can be handled through this type.
     */
    public interface NavigationItem{
        public String getCaption();
        public java.net.URI getURI();
        public String getPath();
        public int getNestLevel();
        public String[] getTypes();
        public boolean isHidden();
    }

    /**
     * getPath redeclares the inherited method with the same signature, so implementations provide
     * a single method for both. The abstract modifier is implicit on interface methods.
     */
    public interface NavPoint extends NavigationItem {
        public abstract String getPath();
        public abstract int getPlayOrder();
        public abstract String getDefaultLabel();
    }

    public interface RichNavigationItem {

        public String getTitle();
        public String[] getCreators();
        /**
         * LinkMetadataから、URIのメタデータを参照して、IDを求めて返します。
         * LinkMetadataが存在しない場合、HTMLのdata-idから生成されたdata-IDを返します。
         * @return Identifier
         */
        public String getIdentifier();

        /**
         * 「メタデータ」より、Metadata@nameが「epub-cover」と一致するcontentを含むLinkを探し、
         * 比較するrelationshipが「http://opds-spec.org/acquisition」、
         * hrefが「assets/images」グリッドのcontentsのsrcを、カンマくぎりに分割し、
         * ないものを除去して（画像ファイルもData-uriの画像は除去される（NGレア））、
         * 残ったものを結合した上で、nav.xhtmlからの相対パスに補正し、
         * 1. それにさらに指定されたテーマパスを補正したもの 2. ない場合は（それにさらに指定された許可拡張子、または、".jpg,.png"を補正したもの）を、
         * コロン区切りで並べて返す(jpg,pngは固定のレア)
        */
        public String getThumbnailPath();

        /**
         * 権威あるHTMLの、data-path（nav.xhtmlからの相対パス)
         */
        public String getPath();
    }

    /**
     * getNavigationList(String) returns null when nav.xhtml is absent, while getNavigationLists()
     * returns an empty array; only the single lookup needs a null check. getTypes is an array, so
     * matching a type constant means searching it.
     */
    public interface NavigationList {
        public String[] getTypes();
        public String getHeading();
        public NavigationItem[] getItems();
    }

    public interface SpineItemRef {
        /**
         * itemrefの参照名です。XPath式で[0-9a-zA-Z-_\.\x27\x7f-\uffff]+と表現可能です。
         * 仕様では省略可能ですが、当システムではエラーとします。
         */
        public String getId();
        /**
         * itemref要素のidref属性で参照されるmanifest要素のhrefと等しくなります。
         */
        @Deprecated
        public String getHref();
        /**
         * itemref要素のidref属性で参照されるmanifest要素のmedia-typeと等しくなります。
         */
        @Deprecated
        public String getMediaType();
        /**
         * page-spread-*,rendition:spread-*のいずれの値も持たないときはnullです。また、page-spread-*
         * ,rendition:spread-*のいずれの値も持つときはnullです。
         */
        public SpreadLayoutSpec getSpreadLayoutSpec();
        public int getCFIIndex();
        /**
         * idref属性で参照されているmanifest要素とfallbackの連鎖をスタックの形で返します。
         * @see Manifestの認識対象
         */
        public ManifestItem[] getFallbackChain();
        /**
         * fallbackの連鎖がcircular fallback chainを形成していればtrueを返します。
         * no fallback chainを形成していればtrueを返します。 <br>
         */
        public boolean hasCircularFallbackChain();
        /**
         * linear属性の値が"yes"であるならtrue、"no"ならfalseを返します。 <br>
         */
        public boolean isLinear();
    }

    /**
     * spine要素で参照されているmanifest要素の配列を示すspine listを返します。
     */
    public SpineItemRef[] getSpineList();
    /**
     * @return パッケージファイルのspine要素のtoc属性が参照しているnavigation document
     */
    public String getNavigationDocumentPath();
    public int getStartSpineIndex();

    /**
     * @return item not found rule が適用されたパッケージファイルのpageProgressionDirection
     *         パッケージファイルにspine element pageProgressionDirection
     *         attributeが存在しない場合null
     */
    public PageProgressionDirection getPageProgressionDirection();
    /**
     * 当オブジェクト生成時点の生成環境でのデフォルトロケールにより生成した、dc:title に対して
     * item not found rule pcが適用された文字列を返します。 <br>
     * title要素が存在しない場合は、item not found rule pxにより、長さ0のString
     * を返します。
     */
    public String getDefaultTitle();
    /**
     * dc:creator 要素の配列を返します。
     */
    public String[] getCreators();
    /**
     * 当オブジェクト生成時点の生成環境でのデフォルトのタイムゾーンとロケールにより生成した、dc:date
     * に対して item not found rule pzが適用されたオブジェクトを返します。 <br>
     * date要素の内容が存在しない場合はnullを返します。
     */
    public Date getDefaultDate();
    /**
     * dc:language の配列を返します。
     */
    public String[] getLanguages();

    public String getEBPAJGuide();
    public String getEBPAJGuideVersion();

    /**
     * 全てのnavPointを返します。
     */
    public NavPoint[] getNavPoints();
    /**
     * @return <nav> 要素, <ol> 要素, <li> 要素の順に並ぶ各 <li>
     *         要素の配下のデータツリーと合致するナビゲーションマップを返します。
     *         nav.xhtmlが存在しない場合は、null
     */
    public NavigationList getNavigationList(String type);
    /* NavigationType */
    public static final String NAVIGATION_TYPE_TOC = "toc";
    /**
     * These values and NAVIGATION_TYPE_TOC are the epub:type names of nav elements in an EPUB 3
     * navigation document. They are passed as the type argument of getNavigationList(String).
     */
    public static final String NAVIGATION_TYPE_PAGE_LIST = "page-list";
    public static final String NAVIGATION_TYPE_LANDMARKS = "landmarks";
    /**
     * @return <nav> 要素, <ol> 要素, <li> 要素の順に並ぶ各 <li> 要素の配下のデータツリーと合致するナビゲーションマップを配列にして返します。
     *         nav.xhtmlが存在しない場合はsize 0の配列
     */
    public NavigationList[] getNavigationLists();

    /**
     * パッケージファイルのパスを返します。
     */
    public String getPath();
    /**
     * リッチナビゲ－ション様ドキュメントのパスを返します。（存在しない場合は、null）
     */
    public String getRichNavigationDocumentPath();

    /**
     * @return (ターゲットとしてナビゲーションドキュメントのnav 要素の内容に align する)data-path属性を持つ各要素から抽出した結果
     */
    public RichNavigationItem[] getRichNavigationItems();

    /**
     * @return パッケージドキュメントのrw:accessmodeやrw:accessmodeswitchableといったrw:accessmodeプロパティの値のリスト
     */
    public List<String> getAccessMetaProperties(String key);
}
