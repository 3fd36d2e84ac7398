/*
 * Provides two reusable builders that collect navigation data piece by piece and produce
 * navigation lists and navigation items. NavigationListBuilder gathers heading text, items and
 * types. NavigationItemBuilder gathers a caption, a URI, a nesting depth, types and a hidden flag.
 * Both are reset with initialize() between entries, and create() turns the current state into an
 * EPUBPublicationImpl object.
 */
package com.talbeza.util.epub;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*package*/ class NavigationBuilder
{
    /**
     * NavigationListを構築するビルダークラス
     */
    protected static final class NavigationListBuilder
    {
        /**
         * Heading text accumulates across calls, for example over several text chunks.
         */
        private final StringBuilder mHeading = new StringBuilder();
        private final List<EPUBPublication.NavigationItem> mItems = new ArrayList<EPUBPublication.NavigationItem>();
        /**
         * Null means no types were given.
         */
        private List<String> mTypes = null;
        
        /**
         * ビルダーの状態を初期化します
         */
        public void initialize()
        {
            mHeading.setLength(0);
            mItems.clear();
            mTypes = null;
        }
        
        /**
         * このナビゲーションで指定されたタイプ
         * @param types タイプ
         */
        public void setTypes(String ...types)
        {
            // A null array gives null, and calling with no arguments gives an empty list.
            // Arrays.asList returns a fixed-size view backed by the array.
            mTypes = (types == null) ? null : Arrays.asList(types);
        }
        
        /**
         * NavigationListのHeadに相当するテキストを追加します
         * @param text ナビゲーションリストのHead
         */
        public void appendHeadingText(CharSequence text)
        {
            mHeading.append(text);
        }
        
        /**
         * NavigationListのHeadに相当するテキストを追加します
         * @param buf テキストを含む文字配列
         * @param start テキストの開始位置
         * @param len テキストの文字数
         */
        public void appendHeadingText(char[] buf, int start, int len)
        {
            mHeading.append(buf, start, len);
        }
        
        /**
         * ナビゲーションアイテムを追加します
         * @param item 追加するナビゲーションアイテム
         */
        public void addItem(EPUBPublication.NavigationItem item)
        {
            mItems.add(item);
        }

        /**
         * NavigationListを作成します。
         * このメソッドを呼び出した後もビルダーの状態は変化しないため、複数のNavigationListを生成することが出来ます。
         * @return NavigationList
         */
        public EPUBPublication.NavigationList create()
        {
            String heading;
            // Only a completely empty buffer gives a null heading. A whitespace-only "  " has
            // length 2, so it becomes "" after trimming.
            if (mHeading.length() == 0) {
                heading = null;
            } else {
                heading = mHeading.toString().trim();
            }
            // The items list and the types are passed on as this builder holds them.
            return new EPUBPublicationImpl.NavigationListImpl(heading, mItems, mTypes);
        }
    }
    
    /**
     * NavigationItemを構築するビルダークラス
     */
    protected static final class NavigationItemBuilder
    {
        private int mNestLevel = 0;
        /**
         * Null means no URI has been set yet; isURISet checks this.
         */
        private URI mUri = null;
        /**
         * Unlike the list heading, the caption is not trimmed in create().
         */
        private final StringBuilder mCaption = new StringBuilder(); 
        private List<String> mTypes = null;        
        private boolean mIsHidden = false;

        /**
         * ネストレベルを追加します
         * @param nestLevel ナビゲーションのネストレベル
         * @throws IllegalArgumentException {@code nestLevel}が0未満の場合
         */
        public void setNestLevel(int nestLevel)
        {
            // Rejects negative depths; 0 is the top level.
            if (nestLevel < 0) {
                throw new IllegalArgumentException();
            }
            mNestLevel = nestLevel;
        }
        
        /**
         * このナビゲーションで指定されたタイプ
         * @param types タイプ
         */
        public void setTypes(String ...types)
        {
            // Same rule as the list builder: null gives null, and no arguments give an empty list.
            mTypes = (types == null) ? null : Arrays.asList(types);
        }

        /**
         * URIを設定します
         * @param uri ナビゲーションが参照するリソースURI
         */
        public void setURI(URI uri)
        {
            mUri = uri;
        }
        
        /**
         * URIが設定されているか調べます
         * @return URIが設定されているならtrue、されていなければfalse
         */
        public boolean isURISet()
        {
            return mUri != null;
        }
        
        /**
         * キャプションテキストを追加します。
         * @param text キャプションテキスト
         */
        public void appendCaption(CharSequence text)
        {
            mCaption.append(text);
        }
        
        /**
         * キャプションテキストを追加します。
         * @param buf キャプションテキストを含む文字配列
         * @param start テキストの開始位置
         * @param len テキストの文字数
         */
        public void appendCaption(char[] buf, int start, int len)
        {
            mCaption.append(buf, start, len);
        }
        
        public void setHidden(boolean isHidden)
        {
        	// Defaults to false, and initialize() sets it back to false.
        	mIsHidden = isHidden;
        }
        
        /**
         * ビルダーの状態を初期化します
         */
        public void initialize()
        {
            mCaption.setLength(0);
            // Goes through the setters; setNestLevel(0) always passes its check.
            setURI(null);
            setNestLevel(0);
            mTypes = null;
            mIsHidden = false;
        }
        
        /**
         * NavigationItemを作成します。
         * このメソッドを呼び出した後もビルダーの状態は変化しないため、複数のNavigationItemを生成することが出来ます。
         * @return NavigationItem
         */
        public EPUBPublication.NavigationItem create()
        {
            // The caption is taken exactly as appended, including surrounding whitespace.
            String caption = mCaption.toString();
            return new EPUBPublicationImpl.NavigationItemImpl(caption, mUri, mNestLevel, mTypes, mIsHidden);
        }
    }
}
