/*
 * Loads an OCF container from an EPUB file. It unzips the file into a new temporary directory and
 * passes that directory's container to the processor. The finally block deletes the directory
 * whether process returns or throws. So the processor must finish all use of the unpacked files
 * inside process.
 */
package com.talbeza.util.epub.preprocess.filelist;

import com.talbeza.util.epub.OCFContainer;
import com.talbeza.util.epub.OCFFileSystemContainer;
import com.talbeza.util.epub.preprocess.FileUtility;
import com.talbeza.util.epub.preprocess.Unzip;

import java.io.File;
import java.io.IOException;

public class OCFFileSystemContainerLoader implements OCFContainerLoader {
    
    private final String epubPath;
    
    public OCFFileSystemContainerLoader(String epubPath) {
        this.epubPath = epubPath;
    }
    
    @Override
    public void load(OCFContainerProcessor processor) throws IOException {
        File tempDir = FileUtility.createTemporaryDirectory();
        try {
            String tempDirPath = tempDir.getAbsolutePath();
            Unzip.execute(epubPath, tempDirPath);
            OCFContainer container = new OCFFileSystemContainer(tempDirPath);
            processor.process(container, tempDirPath);
        }
        finally {
            FileUtility.deleteRecursively(tempDir);
        }
    }

}
