package com.talbeza.util.epub;

/**
 * オブジェクトのページ進行方向を表す列挙型です。
 */
public enum PageProgressionDirection {
    /**
     * ページは左から右へ進行します。
     */
    LEFT_TO_RIGHT,

    /**
     * ページは右から左へ進行します。
     */
    RIGHT_TO_LEFT
}
