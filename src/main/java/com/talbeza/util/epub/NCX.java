/*
 * Holds the navigation points read from an NCX file, each with its nesting depth, play order,
 * labels and target URI. NavPoint reuses the generic navigation item as its base: it passes the
 * first label's text as the caption, no types, and not hidden, and it adds the play order.
 * getSortedNavPoints returns a new array ordered through PLAY_ORDER_COMPARATOR and leaves
 * navPoints as given.
 */
package com.talbeza.util.epub;

import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * NCX(*.ncx)にあるNavigationを表す構文木のポイント
 */
final class NCX
{
    public static class NavPoint
        extends EPUBPublicationImpl.NavigationItemImpl
        implements EPUBPublication.NavPoint
    {

        /**
         * Read by getPlayOrder and by PLAY_ORDER_COMPARATOR.
         */
        private final int mPlayOrder;
        
        private static String getCaption(List<NavLabel> navLabels)
        {
            // Only the first label becomes the caption, and any others are ignored; an empty list
            // gives "". navLabels must be non-null.
            if (navLabels.isEmpty()) {
                return "";
            } else {
                return navLabels.get(0).text;
            }
        }
        
        public NavPoint(int nestLevel, int playOrder, List<NavLabel> navLabels, URI uri)
        {
            // The arguments to the base item are the caption, the target, the depth, null types
            // and not hidden.
            super(getCaption(navLabels), uri, nestLevel, null, false);
            mPlayOrder = playOrder;
        }
        
        @Override
        public int getPlayOrder()
        {
            return mPlayOrder;
        }
        
        @Override
        public String getDefaultLabel()
        {
            // The default label is the same caption that the constructor derived from the first
            // label.
            return getCaption();
        }
        
    }
    
    /**
     * ナビゲーション要素に関連付けられたテキストを表すクラス
     */
    public static class NavLabel
    {
        public final String lang;
        public final String text;

        /**
         * @param lang ナビゲーションテキストの言語
         * @param text ナビゲーションを代表するテキスト
         */
        public NavLabel(String lang, String text)
        {
            this.lang = lang;
            this.text = text;
        }

    }
    
    /**
     * playOrderでNavPointをソートする比較関数
     */
    public static final Comparator<NavPoint> PLAY_ORDER_COMPARATOR =
        new Comparator<NavPoint>()
        {

            @Override
            public int compare(NavPoint navigationPoint1, NavPoint navigationPoint2)
            {
                // Negative when the first point plays earlier. For example, play orders 3 and 5
                // give -2, so 3 sorts first.
                return navigationPoint1.mPlayOrder - navigationPoint2.mPlayOrder;
            }

        };

    
    /**
     * NCXのnavMapにあたる要素のリスト
     */
    public final List<NavPoint> navPoints;

    /**
     * @param navPoints navMapにあたる要素
     */
    public NCX(List<NavPoint> navPoints)
    {
        this.navPoints = navPoints;
    }
    
    /**
     * playOrder順にソートされたNavPointの配列を作成します
     * @return playOrder順にソートされたNavPointの配列
     */
    public NavPoint[] getSortedNavPoints()
    {
        // Copies into a new array so that sorting never touches navPoints, which NCXParser
        // supplies as an unmodifiable list. Arrays.sort on objects is stable, so points with equal
        // play order keep their list order.
        NavPoint[] array = new NavPoint[navPoints.size()];
        array = navPoints.toArray(array);
        Arrays.sort(array, PLAY_ORDER_COMPARATOR);
        return array;
    }
}
