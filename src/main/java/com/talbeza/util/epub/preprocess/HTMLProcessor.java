package com.talbeza.util.epub.preprocess;

import com.talbeza.util.epub.SpreadLayoutSpec;

import java.net.URI;

/**
 * Callers configure, load a document with loadWithMIMEType, and then dump it. Dump and page
 * queries refer to the most recently loaded content.
 */
public interface HTMLProcessor {


    /**
     * Result of the dumping process.
     */
    class DumpResult {
        
        /** The original file path of the dumped content. */
        private final String originalFilePath;

        /** The output directory that holds the dump result. */
        private final String outputDirectoryPath;
        
        /** The output file path. */
        private final String saveFilePath;
        
        /** The page count (after this operation). */
        private final int pageCount;
        
        /** The next page side. */ 
        private final int nextPageSide;
        
        /** The chapter information. */
        private final PublicationProcessor.Chapter chapter;
        
        /**
         * outputFileName is stored as saveFilePath and returned by getSaveFilePath.
         */
        public DumpResult(String originalFilePath, String outputDirectoryPath, 
            String outputFileName, int pageCount, int nextPageSide, PublicationProcessor.Chapter chapter) {
            this.originalFilePath = originalFilePath;
            this.outputDirectoryPath = outputDirectoryPath;
            this.saveFilePath = outputFileName;
            this.pageCount = pageCount;
            this.nextPageSide = nextPageSide;
            this.chapter = chapter;
        }

        public String getOriginalFilePath() {
            return originalFilePath;
        }
        
        public String getOutputDirectoryPath() {
            return outputDirectoryPath;
        }
        
        public String getSaveFilePath() {
            return saveFilePath;
        }
        
        public int getPageCount() {
            return pageCount;
        }
        
        public int getNextPageSide() {
            return nextPageSide;
        }
        
        public PublicationProcessor.Chapter getChapter() {
            return chapter;
        }
    }
    
    /**
     * Applies the settings used for dumping.
     */
    void configure(Job.Settings settings);
    
    /**
     * Load the input HTML file with specified MIME type.
     */
    void loadWithMIMEType(URI inputHTMLFilePathURI, String mimeType);
    
    /** Loads a script library. */
    void loadScriptLibrary(String scriptLibrary);
    
    /** Returns whether the loaded document is style sharable. */
    boolean isSharableDocument();

    /**
     * Dump the content loaded by {@link #loadWithMIMEType(URI, String)}.
     */
    boolean dump(String outputDirectory, WebFrameListener l);
    
    /**
     * Dumps the EPUB CFI text map of the loaded page.
     * @param saveFilePath specifies the file to save the EPUB CFI mapping in.
     * @return whether the process succeeded or not.
     */
    boolean dumpEPUBCFITextMap(String saveFilePath, String launchingScript);
    
    /**
     * Page count and next page side describe the state after the last dump.
     */
    int getDumpedPageCount();
    
    int getNextPageSide();

    int getPageWidth(int pageIndex);
    
    int getPageHeight(int pageIndex);
    
    void addUserStyleSheet(String css);
    
    /**
     * Style sheets are registered separately for reflowable and pre-paginated layouts.
     * applyUserStyleSheet receives the layout of the content being dumped.
     */
    void addUserStyleSheetForReflowable(String css);
    
    void addUserStyleSheetForPrePagenated(String css);
    
    void applyUserStyleSheet(SpreadLayoutSpec.RenditionLayout renditionLayout);
}
