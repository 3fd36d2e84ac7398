/*
 * Holds one item's layout settings as enum constants, plus optional viewport dimensions, in final
 * fields set once by the constructor. Each nested enum with a convert method maps exact,
 * case-sensitive spec strings to constants and falls back to a default constant on null or unknown
 * input. DEFAULT supplies the values used when no rendition information is available. equals
 * compares every field, and hashCode mixes them by XOR and multiplication.
 */
package com.talbeza.util.epub;

import java.io.Serializable;

/**
 * このクラスはEPUBスプレッドのレイアウトを表します。
 *
 */
public final class SpreadLayoutSpec implements Serializable
{
    /**
     * Fixed so that serialized instances stay readable while the class shape stays compatible.
     * Changing it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = -180390187370701986L;

    /**
     * EPUB仕様で定義された、一つのスプレッド内に存在するページの数を表す列挙型です。
     *
     */
    public enum PageSpread
    {
        /**
         * デバイスのサイズや向きに応じて、スプレッド内のページ数を制御すべきであることを表します。
         */
        AUTO,

        /**
         * 単一のページをオブジェクトとするスプレッドを表します。
         */
        FULL,

        /**
         * 左ページと右ページを一つのオブジェクトとするスプレッドを表します。
         */
        DOUBLE;

        /**
         * 対応するソニーのflow-layout属性を本クラスの定数に変換します。
         * <ul>
         *   <li>full -> FULL</li>
         *   <li>double -> DOUBLE</li>
         * </ul>
         * 対応するソニーのflow-layout属性が存在しない/値が不正な場合はAUTOとみなします。
         * @param sonyFlowLayout SonyのFlow-Layout属性値/属性が存在しない場合null
         * @return 本クラスのPageSpread定数
         */
        public static PageSpread convertSonyLayout(String sonyFlowLayout)
        {
            // Matching is exact and case-sensitive: "full" gives FULL, while "Full", "" or null
            // all give AUTO.
            if (sonyFlowLayout != null)
            {
                if ("full".contentEquals(sonyFlowLayout))
                {
                    return FULL;
                }
                if ("double".contentEquals(sonyFlowLayout))
                {
                    return DOUBLE;
                }
            }
            return AUTO;
        }
    }

    /**
     * ビューポート内でのページの表示位置を表す列挙型です。
     *
     */
    public enum PageSide
    {
        /**
         * 位置は不明、または決定されていないことを表します。
         */
        DEFAULT,

        /**
         * ページをビューポートの左側に表示すべきあることを表します。
         */
        LEFT,

        /**
         * ページをビューポートの右側に表示すべきであることを表します。
         */
        RIGHT,

        /**
         * ページをビューポートの中央に表示すべきであることを表します。
         */
        CENTER
    }

    /**
     * レンダリング方法（フローレイアウト or プリペイジネイトレイアウト）を表す列挙型です。
     *
     */
    public enum RenditionLayout
    {
        /**
         * 不明、または未定のレイアウトを表します。
         */
        UNDEFINED,

        /**
         * 動的にライン幅が変化するレイアウトを表します。
         */
        REFLOWABLE,

        /**
         * 固定サイズのページを表します。このイメージのバイトデータをレンダリングするかのように、
         * ビューポート内に表示されるオブジェクトに対してズームできます。
         */
        PREPAGINATED;

        /**
         * EPUBの仕様にのっとりレイアウトオプションをレイアウト情報を表す定数に変換します。
         * <ul>
         *   <li>pre-paginated -> PREPAGINATED</li>
         *   <li>reflowable -> REFLOWABLE</li>
         * </ul>
         * 該当値が存在しない場合/値が不正な場合はUNDEFINEDとみなします。
         * @param layout EPUBレイアウト
         * @return 本クラスのRenditionLayout定数
         */
        public static RenditionLayout convert(String layout)
        {
            // Only the exact strings "pre-paginated" and "reflowable" match, and anything else
            // gives UNDEFINED. DEFAULT, by contrast, uses REFLOWABLE for its per-item layout.
            if (layout != null)
            {
                if ("pre-paginated".contentEquals(layout))
                {
                    return PREPAGINATED;
                }
                if ("reflowable".contentEquals(layout))
                {
                    return REFLOWABLE;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * スプレッドの配置に関するオプションを表す列挙型です。
     *
     */
    public enum RenditionSpread
    {
        /**
         * 未定義のスプレッドの配置を表します。
         */
        UNDEFINED,

        /**
         * 内容はスプレッド内に配置されません。1つのスプレッドには、
         * 内容の1つのレンダリングビューポートのみを含むように処理されます。
         */
        NONE,

        /**
         * リーダーアプリケーションはポートレートの向き（バウンディングボックスの予約幅が、
         * バウンディングボックスの予約高さより小さい）のコンテンツのスプレッドを決定するとき、
         * オブジェクトのrendition:layoutプロパティは、上記の値("none"、
         * "portrait"、"landscape"または"both")まで設定します。
         * リーダーが内容のポートレート向きを決定しない場合、リーダーはこの値を無視します。
         */
        PORTRAIT,

        /**
         * リーダーアプリケーションは、ランドスケープ配向（バウンディングボックスの獲得された
         * 幅はバウンディングボックスの獲得された高さより大きい）のコンテンツのスプレッドを決定
         * するときに、オブジェクトのrendition:layoutプロパティを上記の値（"none"、"portrait"、
         * "landscape"または"both"）まで設定します。
         * リーダーが内容またはリーダーのランドスケープ方向を決定しない場合、この値を無視します。
         */
        LANDSCAPE,

        /**
         * リーダーアプリケーションは、オブジェクトのレンダリング結果としてのスプレッドが
         * ポートレートの向きもランドスケープの向きも選択されていない場合、最も合うように
         * オブジェクトのrendition:layoutプロパティを上記の値（"none"、"portrait"、"landscape"または"both"）
         * まで設定します。リーダーが内容またはリーダーの方向を決定しない場合、リーダーはこの値を無視します。
         */
        BOTH,

        /**
         * 見開きはリーダーの向きに応じて、リーダーアプリケーションの判断で決定します。
         */
        AUTO;

        /**
         * EPUBの仕様にのっとりスプレッドの配置オプション文字列をRenditionSpread定数に変換します。
         * <ul>
         *   <li>none -> NONE</li>
         *   <li>portrait -> PORTRAIT</li>
         *   <li>landscape -> LANDSCAPE</li>
         *   <li>both -> BOTH</li>
         *   <li>auto -> AUTO</li>
         * </ul>
         * 該当値が存在しない場合はUNDEFINEDとみなします。
         * @param rendition スプレッドの配置オプションを表す文字列
         * @return 本クラスのRenditionSpread定数
         */
        public static RenditionSpread convert(String rendition)
        {
             // "auto" gives AUTO, which stays distinct from UNDEFINED, the result for null or
             // unrecognised text. Matching is exact, so "Auto" gives UNDEFINED.
             if (rendition != null)
             {
                 if ("none".contentEquals(rendition))
                 {
                     return NONE;
                 }
                 if ("portrait".contentEquals(rendition))
                 {
                     return PORTRAIT;
                 }
                 if ("landscape".contentEquals(rendition))
                 {
                     return LANDSCAPE;
                 }
                 if ("both".contentEquals(rendition))
                 {
                     return BOTH;
                 }
                 if ("auto".contentEquals(rendition))
                 {
                     return AUTO;
                 }
             }
             return UNDEFINED;
        }
    }

    /**
     * Scroll of Contentの方向を表す列挙型です。
     *
     */
    public enum AccessScroll
    {
        /**
         * UNDEFINEDスクロール方向を表します。
         */
        UNDEFINED,

        /**
         * 両方のスクロール方向が無効化します。
         */
        NONE,

        /**
         * 水平方向でのスクロールを表します。
         */
        HORIZONTAL,

        /**
         * 垂直方向でのスクロールを表します。
         */
        VERTICAL,

        /**
         * 両方向でのスクロールを表します。
         */
        BOTH;

        /**
         * EPUBの仕様にのっとりscrollableValue値をScroll定数に変換します。
         * <ul>
         *   <li>horizontal -> HORIZONTAL</li>
         *   <li>vertical -> VERTICAL</li>
         *   <li>both -> BOTH</li>
         *   <li>none -> NONE</li>
         * </ul>
         * 該当値が存在しない場合はUNDEFINEDとみなします。
         * @param scrollableValue スクロール方向を表す文字列
         * @return 本クラスのAccessScroll定数
         */
        public static AccessScroll convert(String scrollableValue)
        {
            // Unknown values give UNDEFINED, while DEFAULT uses NONE. An absent value converted
            // here therefore does not equal the default.
            if (scrollableValue != null)
            {
                if ("horizontal".contentEquals(scrollableValue))
                {
                    return HORIZONTAL;
                }
                if ("vertical".contentEquals(scrollableValue))
                {
                    return VERTICAL;
                }
                if ("both".contentEquals(scrollableValue))
                {
                    return BOTH;
                }
                if ("none".contentEquals(scrollableValue))
                {
                    return NONE;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * リーダー向きの定義を表す列挙型です。
     *
     */
    public enum AccessOrientation
    {
        /**
         * 未定義のリーダー向きの定義を表します
         */
        UNDEFINED,

        /**
         * 仮想環境がランドスケープまたはポートレート向きで表されるべきであるが、
         * どの方向がより優先されるかが示されていない場合を表します。
         */
        BOTH,

        /**
         * 仮想環境がランドスケープ向きで表されることを示します。
         */
        LANDSCAPE,

        /**
         * 仮想環境がポートレート向きで表されることを示します。
         */
        PORTRAIT;

        /**
         * EPUBの仕様にのっとりリーダーの向きを表す文字列をAccessOrientation定数に変換します。
         * <ul>
         *   <li>landscape -> LANDSCAPE</li>
         *   <li>portrait -> PORTRAIT</li>
         *   <li>both -> BOTH</li>
         * </ul>
         * 該当値が存在しない場合/値が不正な場合はUNDEFINEDとみなします。
         * @param viewport リーダーの向きを表す文字列
         * @return 本クラスのAccessOrientationアクセス定数
         */
        public static AccessOrientation convert(String viewport)
        {
            // Only "landscape", "portrait" and "both" match. Case matters, and anything else,
            // including null, gives UNDEFINED.
            if (viewport != null)
            {
                if ("landscape".contentEquals(viewport))
                {
                    return LANDSCAPE;
                }
                if ("portrait".contentEquals(viewport))
                {
                    return PORTRAIT;
                }
                if ("both".contentEquals(viewport))
                {
                    return BOTH;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * デバイスのページ方向を表す列挙型です。
     *
     */
    public enum DeviceOrientation
    {
        /**
         * デバイスのオリエンテーションが「landscape」の場合を表す定数です。
         */
        LANDSCAPE,

        /**
         * デバイスのオリエンテーションが「portrait」の場合を表す定数です。
         */
        PORTRAIT,

        /**
         * デバイスのオリエンテーションが「portrait」か「landscape」かが特定できない場合を表す定数です。
         */
        BOTH,

        /**
         * デバイスのオリエンテーションが設定されていない場合に利用する定数です。
         */
        UNDEFINED;

        /**
         * 仕様文字列をデバイス方向列挙値に変換します。
         * <ul>
         *   <li>portrait -> PORTRAIT</li>
         *   <li>landscape -> LANDSCAPE</li>
         *   <li>both -> BOTH</li>
         * </ul>
         * 該当値が存在しない場合はUNDEFINEDとみなします。
         * @param viewport デバイス方向を表す文字列
         * @return 本クラスのDeviceOrientationアクセス定数
         */
        public static DeviceOrientation convert(String viewport)
        {
            // The constants are declared in a different order than in AccessOrientation: LANDSCAPE
            // has ordinal 0 here but 2 there. Compare these enums by constant, never by ordinal.
            if (viewport != null)
            {
                if ("portrait".contentEquals(viewport))
                {
                    return PORTRAIT;
                }
                if ("landscape".contentEquals(viewport))
                {
                    return LANDSCAPE;
                }
                if ("both".contentEquals(viewport))
                {
                    return BOTH;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * 任意のRendition情報が取得できなかった場合に利用するデフォルトの値を持ったインスタンスです。
     */
    public static final SpreadLayoutSpec DEFAULT =
            new SpreadLayoutSpec(PageSpread.AUTO,
                                 PageSide.DEFAULT,
                                 DeviceOrientation.BOTH,
                                 null,
                                 RenditionLayout.REFLOWABLE,
                                 RenditionSpread.AUTO,
                                 AccessScroll.NONE,
                                 AccessOrientation.BOTH,
                                 RenditionLayout.UNDEFINED);

    /**
     * None of the fields is checked for null. equals and hashCode both accept null values.
     */
    private final PageSpread          mPageSpread;
    private final PageSide            mPageSide;
    private final DeviceOrientation   mDeviceOrientation;
    /**
     * Null when the item carries no viewport dimensions.
     */
    private final ViewportProperties  mViewportProperties;
    private final RenditionLayout     mRenditionLayout;
    private final RenditionSpread     mRenditionSpread;
    private final AccessScroll        mAccessScroll;
    private final AccessOrientation   mAccessOrientation;
    /**
     * Kept apart from mRenditionLayout so that a per-item layout and the global layout can differ,
     * as they do in DEFAULT: REFLOWABLE against UNDEFINED.
     */
    private final RenditionLayout     mGlobalRenditionLayout;

    /**
     * スプレッド配置指定を受け取るコンストラクタです。
     *
     * @param pageSpread            スプレッドに含まれるページの数
     * @param pageSide              このオブジェクトでのページの表示位置
     * @param deviceOrientation     このオブジェクトを開くデバイスのオリエンテーション
     * @param viewportProperties    ビューポートの縦横寸法を表すオブジェクト/存在しない場合null
     * @param renditionLayout       レイアウトオプションを表す定数
     * @param renditionSpread       スプレッドの配置オプションを表す定数
     * @param accessScroll          スクロールの方向を表す定数
     * @param accessOrientation     リーダーの向きを表す定数
     * @param globalRenditionLayout globalレイアウトオプションを表す定数
     */
    public SpreadLayoutSpec(PageSpread pageSpread,
                            PageSide pageSide,
                            DeviceOrientation deviceOrientation,
                            ViewportProperties viewportProperties,
                            RenditionLayout renditionLayout,
                            RenditionSpread renditionSpread,
                            AccessScroll accessScroll,
                            AccessOrientation accessOrientation,
                            RenditionLayout globalRenditionLayout)
    {
        // Values are stored exactly as given; no fallbacks are applied here, so the convert
        // methods or DEFAULT must supply them.
        mPageSpread          = pageSpread;
        mPageSide            = pageSide;
        mDeviceOrientation   = deviceOrientation;
        mViewportProperties   = viewportProperties;
        mRenditionLayout     = renditionLayout;
        mRenditionSpread     = renditionSpread;
        mAccessScroll        = accessScroll;
        mAccessOrientation   = accessOrientation;
        mGlobalRenditionLayout = globalRenditionLayout;
    }

    /**
     * スプレッドに含まれるページの数を返します。
     * @return スプレッドに含まれるページ数
     */
    public PageSpread getPageSpread()
    {
        return mPageSpread;
    }

    /**
     * 当該オブジェクトでのページの表示位置を返します。
     * @return 当該オブジェクトでのページの表示位置を表す定数
     */
    public PageSide getPageSide()
    {
        return mPageSide;
    }

    /**
     * このオブジェクトを開くデバイスのオリエンテーションを定義します。
     * @return デバイスのオリエンテーション
     */
    public DeviceOrientation getDeviceOrientation()
    {
        return mDeviceOrientation;
    }

    /**
     * ビューポートのサイズを表すオブジェクトを取得します。
     * @return ビューポートサイズオブジェクト/存在しない場合null
     */
    public ViewportProperties getViewportProperties()
    {
        // May return null, so callers must check before use.
        return mViewportProperties;
    }

    /**
     * レイアウトオプションを表す定数を返します。
     * @return レイアウトオプションを表す定数
     */
    public RenditionLayout getRenditionLayout()
    {
        // This is the per-item layout; the global one comes from getGlobalRenditionLayout.
        return mRenditionLayout;
    }

    /**
     * スプレッドの配置オプションを表す定数を返します。
     * @return スプレッドの配置オプションを表す定数
     */
    public RenditionSpread getRenditionSpread()
    {
        return mRenditionSpread;
    }

    /**
     * スクロールの方向を表す定数を返します。
     * @return スクロールの方向を表す定数
     */
    public AccessScroll getAccessScroll()
    {
        return mAccessScroll;
    }

    /**
     * リーダーの向きを表す定数を返します。
     * @return リーダーの向きを表す定数
     */
    public AccessOrientation getAccessOrientation()
    {
        return mAccessOrientation;
    }

    /**
     * globalレイアウトオプションを表す定数を返します。
     * @return globalレイアウトオプションを表す定数
     */
    public RenditionLayout getGlobalRenditionLayout()
    {
        // UNDEFINED in DEFAULT.
        return mGlobalRenditionLayout;
    }

    /*
     * (非 Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        // Enum constants are singletons, so comparing them with != is exact, and two null fields
        // count as equal.
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof SpreadLayoutSpec))
        {
            return false;
        }

        SpreadLayoutSpec spec = (SpreadLayoutSpec)obj;

        if (this.mPageSpread        != spec.mPageSpread       ||
            this.mPageSide          != spec.mPageSide         ||
            this.mDeviceOrientation != spec.mDeviceOrientation||
            this.mRenditionLayout   != spec.mRenditionLayout  ||
            this.mRenditionSpread   != spec.mRenditionSpread  ||
            this.mAccessScroll      != spec.mAccessScroll     ||
            this.mAccessOrientation != spec.mAccessOrientation||
            this.mGlobalRenditionLayout != spec.mGlobalRenditionLayout)
        {
            return false;
        }

        // A null viewport equals only another null viewport.
        if (mViewportProperties == null)
        {
            return (spec.mViewportProperties == null);
        }

        // Non-null viewports are compared through ViewportProperties.equals.
        return mViewportProperties.equals(spec.mViewportProperties);
    }

    /*
     * (非 Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Each field is XORed in and the running value multiplied by 7, so position matters:
        // swapping two fields' values generally changes the hash. Overflow simply wraps. With
        // every field null the result is 0. Enum hashCode comes from Object, so values differ
        // between JVM runs and must not be stored.
        int hash = 0;
        hash ^= (mPageSpread        != null) ? mPageSpread.hashCode()        : 0;
        hash *= 7;
        hash ^= (mPageSide          != null) ? mPageSide.hashCode()          : 0;
        hash *= 7;
        hash ^= (mDeviceOrientation != null) ? mDeviceOrientation.hashCode() : 0;
        hash *= 7;
        hash ^= (mViewportProperties != null) ? mViewportProperties.hashCode():0;
        hash *= 7;
        hash ^= (mRenditionLayout   != null) ? mRenditionLayout.hashCode()   : 0;
        hash *= 7;
        hash ^= (mRenditionSpread   != null) ? mRenditionSpread.hashCode()   : 0;
        hash *= 7;
        hash ^= (mAccessScroll      != null) ? mAccessScroll.hashCode()      : 0;
        hash *= 7;
        hash ^= (mAccessOrientation != null) ? mAccessOrientation.hashCode() : 0;
        return hash;
    }
}
