/*
 * Root of the JSON tree: the container.xml path and its root files. Neither may be null.
 */
package com.talbeza.util.epub.preprocess.filelist;

import java.util.List;

public final class JsonContainer {

    public final String               path;

    public final List<JsonRootFile>   rootfiles;

    public JsonContainer(String path, List<JsonRootFile> rootfiles) {
        Assertion.throwIfNull(path);
        Assertion.throwIfNull(rootfiles);

        this.path = path;
        this.rootfiles = rootfiles;
    }

}
