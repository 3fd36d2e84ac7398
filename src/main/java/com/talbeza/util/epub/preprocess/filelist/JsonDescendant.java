/*
 * Path of one resource loaded by a spine document. It is never null.
 */
package com.talbeza.util.epub.preprocess.filelist;

public final class JsonDescendant {

    public final String path;

    public JsonDescendant(String path) {
        Assertion.throwIfNull(path);

        this.path = path;
    }

}
