package com.talbeza.util.epub.preprocess.filelist;

import com.talbeza.util.epub.OCFContainer;

import java.io.IOException;

/**
 * This interface is implemented by listener objects which processes OCF container.
 * Its process(OCFContainer, String) method is called by the OCFContainerLoader.
 *
 */

public interface OCFContainerProcessor {
    /**
     * Processes OCF container object obtained from given sources.
     *
     * @param container OCF container object obtained by the loader.
     * @param tempDirPath The path of the directory which is created by the loader.
     *                Directories created in the directory are recursively deleted
     *                even if an exception is thrown from the method, so be careful
     *                of the timing of the deletion.
     */
    abstract void process(OCFContainer container, String tempDirPath) throws IOException;
}
