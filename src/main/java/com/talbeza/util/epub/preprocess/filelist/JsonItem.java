/*
 * One spine document, the resources it loads, and its next fallback item. The fallback is null at
 * the end of the chain.
 */
package com.talbeza.util.epub.preprocess.filelist;

import java.util.List;

public final class JsonItem {

    public final String path;

    public final List<JsonDescendant> descendants;

    public final JsonItem fallback;

    public JsonItem(String path, List<JsonDescendant> descendants, JsonItem fallback) {
        Assertion.throwIfNull(path);
        Assertion.throwIfNull(descendants);

        this.path = path;
        this.descendants = descendants;
        this.fallback = fallback;
    }
}
