/*
 * One publication: an optional id, the package document path, and spine items. Path and spine must
 * not be null.
 */
package com.talbeza.util.epub.preprocess.filelist;

import java.util.List;

public final class JsonRootFile {

    public final String         id;

    public final String         path;

    public final List<JsonItem> spine;

    public JsonRootFile(String id, String path, List<JsonItem> spine) {
        Assertion.throwIfNull(path);
        Assertion.throwIfNull(spine);

        this.id = id;
        this.path = path;
        this.spine = spine;
    }

}
