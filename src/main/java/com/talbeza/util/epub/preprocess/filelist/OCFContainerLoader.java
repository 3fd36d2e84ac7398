package com.talbeza.util.epub.preprocess.filelist;

import java.io.IOException;

/**
 * This interface is implemented by Container loaders which load OCF containers and
 * call {@link OCFContainerProcessor#process} method of the object
 * (which implements {@link OCFContainerProcessor}) given as an argument.
 *
 */
public interface OCFContainerLoader {
    /**
     * Loads OCF container and call {@link OCFContainerProcessor#process}
     * method of the given object.
     *
     * @param processor An object which implements {@link OCFContainerProcessor}.
     */
    void load(OCFContainerProcessor processor) throws IOException;
}
