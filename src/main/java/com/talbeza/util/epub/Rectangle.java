package com.talbeza.util.epub;

/**
 * Rectangle given by its edges: left and top inclusive, right and bottom exclusive.
 */
public class Rectangle {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public Rectangle(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * A size: the rectangle from the origin to (width, height).
     */
    public Rectangle(int width, int height) {
        this(0, 0, width, height);
    }

    public boolean contains(int x, int y) {
        return left <= x && x < right && top <= y && y < bottom;
    }
}
