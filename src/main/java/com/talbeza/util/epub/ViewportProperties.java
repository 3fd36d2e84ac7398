/*
 * Reads a width and a height out of a viewport string with a regular expression and keeps them as
 * an immutable value. Equality and hash depend on the two numbers alone. parse is the only way to
 * build one, because the constructor is private.
 */
package com.talbeza.util.epub;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The viewport given in the package document's layout meta, such as "width=600, height=800".
 */
public class ViewportProperties implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Keys are matched after the text is lowercased, so "Width = 600" counts too. Only digits are
     * taken, so "width=600.5" yields 600.
     */
    private static final Pattern ENTRY = Pattern.compile("(width|height)\\s*=\\s*(\\d+)");

    private final int width;
    private final int height;

    private ViewportProperties(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns null when the text holds neither a numeric width nor a numeric height.
     */
    public static ViewportProperties parse(String text) {
        int width = 0;
        int height = 0;
        boolean found = false;
        Matcher m = ENTRY.matcher(text.toLowerCase());
        // Later entries overwrite earlier ones, and a dimension never seen stays 0: "height=800"
        // gives width 0 and height 800.
        while (m.find()) {
            found = true;
            if (m.group(1).equals("width")) {
                width = Integer.parseInt(m.group(2));
            } else {
                height = Integer.parseInt(m.group(2));
            }
        }
        return found ? new ViewportProperties(width, height) : null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ViewportProperties)) {
            return false;
        }
        ViewportProperties v = (ViewportProperties) o;
        return width == v.width && height == v.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }
}
