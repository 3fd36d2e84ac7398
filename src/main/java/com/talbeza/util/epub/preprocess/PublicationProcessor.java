/*
 * Renders each chapter of an unpacked EPUB once for every device configuration and setting pair,
 * then writes per-setting metadata describing the output. The constructor turns the Job's device
 * configurations into groups of SettingsProcessor, one group per configuration, and wraps each
 * Chapter in a ChapterProcessor. process() first runs every ChapterProcessor in order, and each
 * one feeds its DumpResult objects into the SettingsProcessor objects. The SettingsProcessor
 * objects keep a running page count and the next page side, so pagination carries over from one
 * chapter to the next. Once all chapters are rendered, each SettingsProcessor writes its
 * configuration JSON and folds metadata-chapter links into the matching image chapter. All
 * rendering goes through the single shared HTMLProcessor, so chapters are loaded and dumped
 * strictly one after another.
 */
package com.talbeza.util.epub.preprocess;

import com.talbeza.util.epub.EPUBPublication;
import com.talbeza.util.epub.ManifestItem;
import com.talbeza.util.epub.SpreadLayoutSpec;
import com.talbeza.util.epub.preprocess.DefaultWebFrameListener.Area;
import com.talbeza.util.epub.preprocess.GlobalMetadata.NavigationList;
import com.talbeza.util.epub.preprocess.HTMLProcessor.DumpResult;
import com.talbeza.util.epub.preprocess.Job.DeviceConfiguration;
import com.talbeza.util.epub.preprocess.Job.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

import org.json.JSONObject;

final class PublicationProcessor {

    private final HTMLProcessor processor;
    private final FontFaceType fontFaceType;
    private final String contentDirectoryPath;
    /**
     * One wrapper per input chapter, kept in the builder's order, which is also the order pages
     * are counted and sides assigned.
     */
    private final List<ChapterProcessor> chapters;
    private final String destinationDirectoryPath;
    private final String pageProgressionDirection;
    private final List<NavigationList> navigationLists;
    private final String configurationFileName;
    private final boolean usesEBPAJGaiji;

    /**
     * Outer collection has one entry per device configuration and inner collection one
     * SettingsProcessor per setting in it; shared rendering works on one inner group at a time.
     */
    private final Collection<Collection<SettingsProcessor>> settings;
    private final Job job;

    /**
     * Mutable holder for the constructor's inputs; every field except pageProgressionDirection and
     * usesEBPAJGaiji must be set, or the constructor throws NullPointerException.
     */
    public final static class Builder {
        public HTMLProcessor processor;
        public FontFaceType fontFaceType;
        public String contentDirectoryPath;
        public List<Chapter> chapters;
        public String destinationDirectoryPath;
        public String pageProgressionDirection;
        public List<NavigationList> navigationLists;
        public String configurationFileName;
        public Job job;
        public boolean usesEBPAJGaiji;
        public PublicationProcessor newProcessor() {
            return new PublicationProcessor(this);
        }
    }

    /**
     * Collects the DumpResults of one configuration and setting pair and owns that pair's output
     * directory. It also keeps the running page count and next page side that the next chapter's
     * dump needs.
     */
    private final class SettingsProcessor {
        private final String configName;
        private final DeviceConfiguration config;
        private final String settingName;
        private final Settings settings;
        private final String directoryPath;

        private final List<DumpResult> dumpResults = new ArrayList<DumpResult>();
        /**
         * Running total of rendered pages over non-metadata chapters, passed as the starting page
         * when the next chapter is dumped.
         */
        private int pageCount = 0;
        /**
         * Side on which the next chapter starts; it begins at the DEFAULT ordinal and is replaced
         * by each non-metadata result.
         */
        private int nextPageSide = SpreadLayoutSpec.PageSide.DEFAULT.ordinal();

        public SettingsProcessor(String configName, DeviceConfiguration config, String settingName, Settings settings) {
            this.configName = configName;
            this.config = config;
            this.settingName = settingName;
            this.settings = settings;
            // For example, setting "s1" gives a directory named "s1_" followed by fontFaceType's
            // string form, under destination/configName.
            final String settingDirName = settingName + "_" + fontFaceType;
            this.directoryPath = FileUtility.getAbsolutePath(destinationDirectoryPath, configName, settingDirName);
        }

        /**
         * Metadata chapters are stored so mergeMetadataChapter can find them, but they do not
         * advance page count or page side. A shared result added to several processors advances
         * each of their totals.
         */
        public void addDumpResult(DumpResult result) {
            dumpResults.add(result);
            if (!result.getChapter().isMetadataChapter) {
                pageCount += result.getPageCount();
                nextPageSide = result.getNextPageSide();
            }
        }

        public int getPageCount() {
            return pageCount;
        }

        public int getNextPageSide() {
            return this.nextPageSide;
        }

        /**
         * Finds the image chapter paired with a metadata chapter: the first other result whose
         * chapter refers to the same SpineItemRef instance (compared by reference). Returns null
         * when the metadata chapter has no partner.
         */
        private DumpResult getImageChapterDumpResult(Chapter metadataChapter) {
            for (final DumpResult result : dumpResults) {
                final Chapter chapter = result.getChapter();
//              メタデータ（ナビゲーション文書）を配置するチャプター自身は除外する
                if (chapter == metadataChapter) {
                    continue;
                }
                final EPUBPublication.SpineItemRef spine = result.getChapter().spineItem;
                if (spine == metadataChapter.spineItem) {
                    return result;
                }
            }
            return null;
        }

        private void removeLinkPrefix(List<Object> linkList)
        {
            for (final Object item : linkList) {
                @SuppressWarnings("unchecked")
                final
                Map<String, Object> wrapper = (Map<String, Object>)item;
                @SuppressWarnings("unchecked")
                final
                Map<String, Object> link = (Map<String, Object>)wrapper.get("Link");
                final String href = (String)link.get("Href");
                // A href of four characters or fewer is left alone, so a bare "uri:" stays as it
                // is.
                if (href.length() <= 4) {
                    continue;
                }
                final String prefix = href.substring(0, 4);
                if (!prefix.equalsIgnoreCase("uri:")) {
                    continue;
                }
                final String pureHRef = href.substring(4);
                link.put("Href", pureHRef);
            }
        }

        /**
         * Returns -1, after printing an error, when the file is null or absent; otherwise the
         * width reported by ImageMagick identify.
         */
        private int getPDFPageWidth(File pdfPageFile) // PDFページのサイズを取得
        {
            if (pdfPageFile == null || !pdfPageFile.exists())
            {
                System.err.println("Error: PDF Page not found.");
                return -1;
            }
            return getPDFPageValue("'%w'", pdfPageFile);
        }

        private int getPDFPageHeight(File pdfPageFile)
        {
            if (pdfPageFile == null || !pdfPageFile.exists()) {
                System.err.println("Error: PDF Page not found.");
                return -1;
            }
            return getPDFPageValue("'%h'", pdfPageFile);
        }

        /**
         * Runs ImageMagick identify with the given format, which wraps the value in single quotes.
         * Each output line has its first and last character stripped and is parsed. The last line
         * that parses wins, and -1 remains when nothing parses or the process cannot run.
         */
        private int getPDFPageValue(String format, File pdfPageFile)
        {
            ProcessBuilder builder = new ProcessBuilder("identify", "-format", format, pdfPageFile.toString());
            int value = -1;
            try {
                Process process = builder.start();
                InputStream in = process.getInputStream();
                try {
                    String line = null;
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    while((line = br.readLine()) != null)   {
                        // For example, the output line "'1240'" becomes "1240" and then 1240; a
                        // parse error is printed and leaves value unchanged.
                        final String lineSplit = line.substring(1, line.length() - 1);
                        value = Integer.valueOf(lineSplit);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                process.waitFor();
                // The process has ended; this releases its streams.
                process.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return value;
        }

        /**
         * Writes the packed PDF's pixel dimensions into both ContentArea and Size of every page
         * entry in the image chapter JSON. If either dimension is unknown, the whole process stops
         * with exit status 1.
         */
        private void overridePageSize(Map<String, Object> imageChapter, File packedPDFFile)
        {
            @SuppressWarnings("unchecked")
            final Map<String, Object> fileLinkInfo = (Map<String, Object>)imageChapter.get("FileLinkInfo");
            @SuppressWarnings("unchecked")
            final List<Map<String, Object>> pageLinkInfoList = (List<Map<String, Object>>)fileLinkInfo.get("PageLinkInfoList");
            for (final Map<String, Object> pageLinkInfo : pageLinkInfoList) {
                Integer pageWidth = getPDFPageWidth(packedPDFFile);
                Integer pageHeight = getPDFPageHeight(packedPDFFile);
                if (pageWidth == -1 || pageHeight == -1)
                {
                    System.err.println("Error: Cannot get PDF size: " + packedPDFFile.toString());
                    System.exit(1);
                }

                @SuppressWarnings("unchecked")
                final Map<String, Object> page = (Map<String, Object>)pageLinkInfo.get("Page");
                @SuppressWarnings("unchecked")
                final Map<String, Object> contentArea = (Map<String, Object>)page.get("ContentArea");
                contentArea.put("Width", pageWidth);
                contentArea.put("Height", pageHeight);
                @SuppressWarnings("unchecked")
                final Map<String, Object> size = (Map<String, Object>)page.get("Size");
                size.put("Width", pageWidth);
                size.put("Height", pageHeight);
            }
        }

        /**
         * Puts linkList on the first page whose "No" equals insertAtPage, replacing any list it
         * had; no page is added when none matches. Number.equals also compares the boxed type, so
         * both numbers need to be decoded the same way, as they are here from JSON.
         */
        private void insertPageLinks(Map<String, Object> imageChapter, Number insertAtPage, List<Object> linkList)
        {
            @SuppressWarnings("unchecked")
            final Map<String, Object> fileLinkInfo = (Map<String, Object>)imageChapter.get("FileLinkInfo");
            @SuppressWarnings("unchecked")
            final List<Map<String, Object>> pageLinkInfoList = (List<Map<String, Object>>)fileLinkInfo.get("PageLinkInfoList");
            for (final Map<String, Object> pageLinkInfo : pageLinkInfoList) {
                @SuppressWarnings("unchecked")
                final Map<String, Object> page = (Map<String, Object>)pageLinkInfo.get("Page");
                final Number pageNumber = (Number)page.get("No");
                if (!pageNumber.equals(insertAtPage)) {
                    continue;
                }
                page.put("LinkList", linkList);
                break;
            }
        }

        /**
         * Walks every page of the metadata chapter JSON and copies its non-empty link list, with
         * "uri:" prefixes stripped, onto the page with the same number in the image chapter.
         */
        private void insertChapterLinks(Map<String, Object> imageChapter, Map<String, Object> metadataChapter)
        {
            @SuppressWarnings("unchecked")
            final Map<String, Object> fileLinkInfo = (Map<String, Object>)metadataChapter.get("FileLinkInfo");
            @SuppressWarnings("unchecked")
            final List<Map<String, Object>> pageLinkInfoList = (List<Map<String, Object>>)fileLinkInfo.get("PageLinkInfoList");
            for (final Map<String, Object> pageLinkInfo : pageLinkInfoList) {
                @SuppressWarnings("unchecked")
                final Map<String, Object> page = (Map<String, Object>)pageLinkInfo.get("Page");
                final Number pageNumber = (Number)page.get("No");
                @SuppressWarnings("unchecked")
                final List<Object> linkList = (List<Object>)page.get("LinkList");
                removeLinkPrefix(linkList);
                if (0 < linkList.size()) {
                    insertPageLinks(imageChapter, pageNumber, linkList);
                }
            }
        }

        /**
         * Reads the JSON sidecar written next to a chapter's save path, for example
         * "out/cfg/s1_X/ch.xhtml" becomes "out/cfg/s1_X/ch.xhtml.json".
         */
        private Map<String, Object> loadMetadataJSON(String chapterSaveFilePath) throws IOException, JSONException
        {
            final String jsonPath = chapterSaveFilePath + ".json";
            final FileReader reader = new FileReader(jsonPath);
            final Map<String, Object> json = JSON.decode(reader);
            reader.close();
            return json;
        }

        /**
         * Overwrites the same "<save path>.json" sidecar that loadMetadataJSON reads.
         */
        private void writeMetadataJSON(String chapterSaveFilePath, Map<String, Object> metadata) throws IOException, JSONException
        {
            final String jsonPath = chapterSaveFilePath + ".json";
            final FileWriter writer = new FileWriter(jsonPath);
            JSON.encode(metadata, writer);
            writer.close();
        }

        /**
         * Deletes depth-first so directories are empty before their own delete; any failed delete
         * aborts with a RuntimeException.
         */
        private void deleteFileItem(File item) {
            if (item.isDirectory()) {
                for (final File sub : item.listFiles()) {
                    deleteFileItem(sub);
                }
            }
            if (!item.delete()) {
                throw new RuntimeException("Failed to delete temporary file or directory: " + item.getAbsolutePath());
            }
        }

        private void deleteMetadataFiles(String chapterSaveFilePath)
        {
            final File contentFile = new File(chapterSaveFilePath);
            deleteFileItem(contentFile);
            final File metadataFile = new File(chapterSaveFilePath + ".json");
            deleteFileItem(metadataFile);
        }

        /**
         * Deletes the directory and then walks up its parents, stopping at the first one that is
         * missing, not a directory, or still has entries.
         */
        private void deleteEmptyDirectories(File directory)
        {
            if (directory == null) {
                return;
            }
            if (!directory.isDirectory()) {
                return;
            }
            if (directory.listFiles().length > 0) {
                return;
            }
            if (!directory.delete()) {
                throw new RuntimeException("Failed to delete temporary file or directory: " + directory.getAbsolutePath());
            }
            deleteEmptyDirectories(directory.getParentFile());
        }

        /**
         * For each metadata chapter with a paired image chapter, moves its page links into the
         * image chapter's JSON, corrects page sizes from a packed PDF if present, saves, and
         * removes the metadata chapter's output. Must run after every chapter has been dumped,
         * since both results have to be in dumpResults.
         */
        @SuppressWarnings("unchecked")
        public void mergeMetadataChapter() throws IOException, JSONException
        {
            File metadataChapterDirectory = null;
            for (final DumpResult result : dumpResults) {
                if (!result.getChapter().isMetadataChapter) {
                    continue;
                }
                // Only the directory of the last metadata chapter seen is kept, and
                // empty-directory cleanup starts from there.
                metadataChapterDirectory = new File(result.getSaveFilePath()).getParentFile();
                final DumpResult imageChapterDumpResult = getImageChapterDumpResult(result.getChapter());
                if (imageChapterDumpResult == null) {
                    continue;
                }
                final Map<String, Object> imageChapter = loadMetadataJSON(imageChapterDumpResult.getSaveFilePath());
                final Map<String, Object> metadataChapter = loadMetadataJSON(result.getSaveFilePath());
                insertChapterLinks(imageChapter, metadataChapter);
                // The save path serves as a directory of page files; "0.pdf" is the first page
                // copied in by overrideOutputPageWithOriginalPDFPage.
                final File packedPDFFile = new File(imageChapterDumpResult.getSaveFilePath(), "0.pdf");
                if (packedPDFFile.exists()) {
                    overridePageSize(imageChapter, packedPDFFile);     // PDFがあればページサイズをオーバライド
                }
                writeMetadataJSON(imageChapterDumpResult.getSaveFilePath(), imageChapter);
                // Done only after the image chapter JSON is written, so the links survive the
                // removal of the metadata chapter's content and sidecar.
                deleteMetadataFiles(result.getSaveFilePath());
            }
            if (metadataChapterDirectory != null) {
                deleteEmptyDirectories(metadataChapterDirectory);
            }
        }

        public void writeGlobalMetadataFile() throws IOException {
            final GlobalMetadata metadata = createGlobalMetadata();
            writeMetadata(metadata);
        }

        /**
         * Works on canonical path strings; on each step where name's path does not begin with
         * base's, it climbs one parent and adds "..". For example, base /out/cfg/s1 and name
         * /out/cfg/nav.json give "../nav.json". Returns null if either canonical path cannot be
         * resolved.
         */
        private String getRelativePath(File base, File name) {
            // typical base and name values: base set to a directory and name a file under the base directory.
            // output: relative path to the name file from the directory.
            // ex.) base = C:\misc\tmp, and name = C:\misc\test.txt, output = "..\test.txt" if it runs under Windows
            // special cases:
            // - base is not the parent directory of name: output = "../../targetpath.txt"
            final String bpath;
            try {
                bpath = base.getCanonicalPath();
            } catch (IOException e) {
                return null;
            }
            final String fpath;
            try {
                fpath = name.getCanonicalPath();
            } catch (IOException e) {
                return null;
            }
            if (fpath.startsWith(bpath))
            {
                // The extra 1 skips the separator that follows the base path.
                return fpath.substring(bpath.length() + 1);
            }
            final File parent = base.getParentFile();
            return ".." + File.separator + getRelativePath(parent, name);
        }

        /**
         * Builds the configuration JSON model for this setting from its non-metadata dump results,
         * in dump order.
         */
        public GlobalMetadata createGlobalMetadata() {
            final GlobalMetadata metadata = new GlobalMetadata();
            final File richNavFile = job.richNavigationFiles.get(configName);
            // A rich navigation path is written only when this configuration has a file and the
            // configuration file name is exactly "configuration.json".
            if (richNavFile != null && "configuration.json".equals(configurationFileName)) {
                metadata.richNavigationPath = getRelativePath(new File(directoryPath), richNavFile);
                // Pre-paginated output replaces the computed relative path with a fixed one under
                // "./access-metadata/".
                if (Job.isPrePaginated) {
                    metadata.richNavigationPath = "./access-metadata/" + richNavFile.getName();
                }
            }
            if (pageProgressionDirection != null){
                metadata.pageProgressionDirection = pageProgressionDirection;
            }

            String fallbackType = null;
            String type = config.format.toLowerCase();
            // PDF EPUB packaging always declares "pdf" content with a "jpeg" fallback, whatever
            // the device format is.
            if (Job.isPDFEPUBPackage) {
                fallbackType = "jpeg";
                type = "pdf";
            }

            for (final DumpResult result : dumpResults) {
                if (result.getChapter().isMetadataChapter) {
                    continue;
                }
                metadata.addContentsInformation(type, result.getOutputDirectoryPath(),
                        result.getOriginalFilePath(),
                        fallbackType);
            }
            metadata.setNavigationLists(navigationLists);
            metadata.selectionRegion = Job.selectionRegion;
            return metadata;
        }

        /**
         * Writes into this setting's own directory, the same directory that process() later packs.
         */
        private void writeMetadata(GlobalMetadata metadata) throws IOException {
            final File file = new File(directoryPath, configurationFileName);
            metadata.writeInJSON(new FileOutputStream(file));
        }
    }

    /**
     * Renders one chapter: it loads the file into the shared HTMLProcessor and dumps it once per
     * SettingsProcessor, or once per group when sharing is allowed.
     */
    private final class ChapterProcessor {
        private final Chapter chapter;

        public ChapterProcessor(Chapter chapter) {
            this.chapter = chapter;
        }

        private URI getFileURI(){
            final File file = new File(contentDirectoryPath, chapter.getFilePath());
            return file.toURI();
        }

        /**
         * Builds a spine CFI step from the spine item, for example CFI index 4 with id "c1" gives
         * "/6/4[c1]", and without an id "/6/4". Returns "" when there is no spine item.
         */
        private String getMainTextCFI()
        {
            String mainTextCFI;
            if( chapter == null || chapter.spineItem == null ){
                System.out.printf("SpineItem is null. set mainTextCFI empty.[%s]\n", getFileURI());
                mainTextCFI= "";
            }else{
                if(chapter.spineItem.getId() != null){
                    mainTextCFI = String.format("/6/%d[%s]",
                            chapter.spineItem.getCFIIndex(),
                            chapter.spineItem.getId());
                } else {
                    mainTextCFI = String.format("/6/%d",
                            chapter.spineItem.getCFIIndex());
                }
            }
            return mainTextCFI;
        }
        /**
         * Current local time with 24-hour clock to the second, passed into the dump and text map
         * scripts.
         */
        private String getDateText()
        {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final String dateText = dateFormat.format(Calendar.getInstance().getTime());
            return dateText;
        }

        /**
         * Dumps the already loaded document for one SettingsProcessor and records the result on
         * it. A null fontFaceName marks shared output: it goes under the "shared" directory and is
         * referenced from settings directories through "../shared/".
         */
        private DumpResult dumpContent(SettingsProcessor sp, String fontFaceName) throws IOException {
            final String configName = sp.configName;
            final DeviceConfiguration config = sp.config;
            final String settingName = sp.settingName;
            final Settings settings = sp.settings;
            final String settingDirectoryName;
            final String outputRelativePathPrefix;
            if (settingName == null || fontFaceName == null)
            {
                settingDirectoryName = SHARED_DIRECTORY_NAME;
                outputRelativePathPrefix = "../shared/";
            } else {
                settingDirectoryName = settingName + "_" + fontFaceName;
                outputRelativePathPrefix = "";
            }
            String outputRelativePath = chapter.getFilePath();
            // For example, chapter "OEBPS/ch1.xhtml" under a PDF configuration becomes
            // "OEBPS/ch1.xhtml.pdf" before being joined to destination/config/settingDir.
            if (config.format.equalsIgnoreCase("PDF")) {
                outputRelativePath = outputRelativePath + ".pdf";
            }
            final String printSavePath = FileUtility.getAbsolutePath(destinationDirectoryPath,
                    configName,
                    settingDirectoryName,
                    outputRelativePath);
            // Only the exact, case-sensitive value "rtl" selects right-to-left pagination.
            final boolean isRtl = pageProgressionDirection != null &&
                    pageProgressionDirection.contentEquals("rtl");
            final File printSaveFile = new File(printSavePath);
            final File printSaveDirectory = printSaveFile.getParentFile();
            // Any earlier output at this path is removed first, so pages from a previous run
            // cannot mix with this dump.
            FileUtility.deleteRecursively(printSaveFile);
            FileUtility.createDirectoryOrThrow(printSaveDirectory);
            // The shared processor must be reconfigured for this setting before every dump,
            // because the previous dump may have used different settings.
            processor.configure(settings);
            final String contentURL = "file://" + contentDirectoryPath + "/";
            final String mainTextCFI = getMainTextCFI();
            final String dateText = getDateText();
            // The running page count and next page side come from this SettingsProcessor's earlier
            // chapters, so numbering continues across chapters.
            final String arg = job.getDumpArguments(printSavePath, configName, settings, chapter.spineItem, isRtl,
                    sp.getPageCount(), sp.getNextPageSide(), contentURL, chapter.isMetadataChapter, mainTextCFI, dateText, usesEBPAJGaiji);
            final DefaultWebFrameListener collector = makeListener(contentURL, contentDirectoryPath);
            if (!processor.dump(arg, collector)) {
                throw new RuntimeException("dumpPDF.dump fails");
            }
            final int pageCount = processor.getDumpedPageCount();
            final int nextPageSide = processor.getNextPageSide();
            final String prefixedOutputRelativePath = outputRelativePathPrefix + outputRelativePath;

            // The original image takes precedence; the PDF page replacement is considered only
            // when original images are not in use.
            if (Job.usesOriginalImage) {
                overrideOutputPageWithOriginalImage(pageCount, collector.getPaintedImages(),
                        processor.getPageWidth(0), processor.getPageHeight(0), printSavePath);
            } else if (Job.isPDFEPUBPackage) {
                overrideOutputPageWithOriginalPDFPage(pageCount, new File(contentDirectoryPath, outputRelativePath), printSavePath);
            }
            final DumpResult dumpResult = new DumpResult(chapter.getFilePath(), prefixedOutputRelativePath,
                    printSavePath, pageCount, nextPageSide, chapter);
            sp.addDumpResult(dumpResult);
            return dumpResult;
        }

        /**
         * Replaces the rendered page with the source JPEG only when the chapter produced exactly
         * one page and exactly one painted image, and that image covers the whole first page. In
         * every other case the rendered output is kept.
         */
        private void overrideOutputPageWithOriginalImage(int pageCount, final DefaultWebFrameListener.PaintedImage[] paintedImages, int firstPageWidth, int firstPageHeight, String saveDirectory) {
            if (pageCount != 1) {
                return;
            }
            if (paintedImages.length != 1) {
                return;
            }
            final Area pageArea = new Area(0.0f, 0.0f, firstPageWidth, firstPageHeight);
            if (!paintedImages[0].isCovered(pageArea)) {
                return;
            }
            URI originalImageURI;
            try {
                originalImageURI = new URI(paintedImages[0].getImageURL());
            } catch (URISyntaxException e) {
                return;
            }
            final File outputPageImagePath = new File(saveDirectory, "0.jpeg");
            final File originalImagePath = new File(originalImageURI);
            if (!isExtension(originalImagePath, new String[]{"jpeg", "jpg"})) {
                return;
            }
            try {
                FileUtility.copyFile(originalImagePath, outputPageImagePath);
            } catch (IOException e) {
                throw new RuntimeException("Failed to copy image file: " + outputPageImagePath);
            }
        }

        /**
         * For a one-page chapter with a ".pdf" source, recreates the save directory and copies the
         * source PDF in as "0.pdf". mergeMetadataChapter later reads that file's size. Copy
         * failures are only printed.
         */
        private void overrideOutputPageWithOriginalPDFPage(int pageCount, File originalPDFFile, String saveDirectory) {
            if (pageCount != 1) {
                System.err.println("Error: invalid page count: " + pageCount);
                return;
            }
            final File outputPagePDFPath = new File(saveDirectory, "0.pdf");
            if (!isExtension(originalPDFFile, new String[] {"pdf"})) {
                return;
            }

            File saveDirectoryFile = new File(saveDirectory);
            saveDirectoryFile.delete();
            FileUtility.createDirectoryOrThrow(saveDirectoryFile);
            try {
                FileUtility.copyFile(originalPDFFile, outputPagePDFPath);
            } catch (IOException e) {
                System.err.println("Failed to copy PDF file: " + outputPagePDFPath);
            }
        }

        /**
         * Takes the text after the last dot anywhere in the path and compares it without regard to
         * case. For example, "img/p1.JPG" matches "jpg", and a path with no dot matches nothing.
         */
        private boolean isExtension(File file, String[] extenstions) {
            final String path = file.getPath();
            final int index = path.lastIndexOf(".");
            if (index == -1) {
                return false;
            }
            final String fileExtension = path.substring(index + 1);
            for (final String extenstion : extenstions) {
                if (fileExtension.equalsIgnoreCase(extenstion)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Collects and copies images when both an image list and image copies are required. It
         * collects without copying (null directory) when only original-image replacement needs
         * them; otherwise painted images are not tracked.
         */
        private DefaultWebFrameListener makeListener(String contentURL, String contentDirectoryPath) {
            if (Job.requiresImageList && Job.requiresImageCopy) {
                return new PaintedImageCollector(contentURL, contentDirectoryPath, Job.imageCopyPath);
            } else if (Job.usesOriginalImage) {
                return new PaintedImageCollector(contentURL, contentDirectoryPath, null);
            } else {
                return new NullImageCollector();
            }
        }

        /**
         * Writes an EPUB CFI text map for a non-metadata chapter that has a spine item. It runs
         * the dumpEPUBCFI script with JSON-quoted arguments and throws if the dump reports
         * failure.
         */
        private void dumpTextMap() {
            if( chapter == null || chapter.spineItem == null ){
                System.out.printf("SpineItem is null. Skip text map dump.[%s]\n", getFileURI());
                return;
            }
            if (chapter.isMetadataChapter) {
                return;
            }

            final String mainTextCFI = getMainTextCFI();
            // CFI indices of spine items are even, so halving gives the spine position, for
            // example 4 becomes 2, giving a file name such as "2_ch1.xhtml.json".
            final int spineIndex = chapter.spineItem.getCFIIndex() / 2;
            final String inputFileName = new File(chapter.contentFilePath).getName();
            final String textMapFileName = spineIndex + "_" + inputFileName + ".json";
            final String saveDirectory = destinationDirectoryPath + "/" + TEXTMAP_DIRECTORY_NAME;
            final String savePath = saveDirectory + "/" + textMapFileName;
            FileUtility.createDirectoryOrThrow(new File(saveDirectory));

            final String dateText = getDateText();
            final String launchingScript = String.format("dumpEPUBCFI(%s, %s, %s, %d, %s)",
                    JSONObject.quote(Job.sourceFileName), JSONObject.quote(chapter.contentFilePath),
                    JSONObject.quote(mainTextCFI), spineIndex, JSONObject.quote(dateText));
            final boolean isSucceeded = processor.dumpEPUBCFITextMap(savePath, launchingScript);
            if (!isSucceeded) {
                throw new RuntimeException("dumpPDF.dumpEPUBCFITextMap fails");
            }
        }

        /**
         * Loads the chapter once with the user style sheet for its rendition layout, and
         * optionally dumps its text map from that load. When content output is on, it then renders
         * for every configuration group.
         */
        public void dumpContent() throws IOException {
            final String mediaType = chapter.getMediaType();
            // Chapters without a spine item use the default spread layout.
            final SpreadLayoutSpec spreadLayoutSpec = (chapter.spineItem == null)
                    ? SpreadLayoutSpec.DEFAULT : chapter.spineItem.getSpreadLayoutSpec();
            final SpreadLayoutSpec.RenditionLayout layout = spreadLayoutSpec.getRenditionLayout();
            processor.applyUserStyleSheet(layout);
            processor.loadWithMIMEType(getFileURI(), mediaType);
            if (Job.outputEPUBCFITextMap) {
                processor.loadScriptLibrary(Job.textMapJavaScripts);
                dumpTextMap();
            }

            if (!Job.outputContents) {
                return;
            }

            for (final Collection<SettingsProcessor> processors : settings) {
                // Shared rendering requires both the job to permit it and the loaded document to
                // report itself sharable; otherwise each setting renders its own copy.
                if (!Job.permitShared() || !processor.isSharableDocument()) {
                    dumpUnsharedContent(processors);
                } else {
                    dumpSharedContent(processors);
                }
            }
        }

        /**
         * Renders once with the first processor of the group and hands the same result to the
         * rest. The group must not be empty, or i.next() throws NoSuchElementException.
         */
        private void dumpSharedContent(Collection<SettingsProcessor> processors) throws IOException {
            final Iterator<SettingsProcessor> i = processors.iterator();
            final DumpResult result = dumpContent(i.next(), null);
            while (i.hasNext()) {
                i.next().addDumpResult(result);
            }
        }

        private void dumpUnsharedContent(Collection<SettingsProcessor> processors) throws IOException {
            for (final SettingsProcessor sp : processors) {
                dumpContent(sp, fontFaceType.toString());
            }
        }
    }

    /**
     * Directory under the destination that holds all text map JSON files.
     */
    public static final String TEXTMAP_DIRECTORY_NAME = "access-textmap";
    public static final String SHARED_DIRECTORY_NAME = "shared";
    /**
     * The quotes are part of identify's output and are stripped again in getPDFPageValue; the
     * width and height lookups use the same literals.
     */
    public static final String IMAGEMAGICK_FORMAT_WIDTH = "'%w'"; //PDFの読み込みに必用
    public static final String IMAGEMAGICK_FORMAT_HEIGHT = "'%h'";

    /**
     * Checks the required builder fields, then builds the settings groups before the chapter
     * wrappers; both are fixed for the processor's lifetime.
     */
    public PublicationProcessor(Builder builder) {
        throwIfNull(builder.job);
        throwIfNull(builder.processor);
        throwIfNull(builder.fontFaceType);
        throwIfNull(builder.contentDirectoryPath);
        throwIfNull(builder.chapters);
        throwIfNull(builder.destinationDirectoryPath);
        throwIfNull(builder.navigationLists);
        throwIfNull(builder.configurationFileName);
        this.job = builder.job;
        this.processor = builder.processor;
        this.fontFaceType = builder.fontFaceType;
        this.contentDirectoryPath = builder.contentDirectoryPath;
        this.destinationDirectoryPath = builder.destinationDirectoryPath;
        this.pageProgressionDirection = builder.pageProgressionDirection;
        this.navigationLists = builder.navigationLists;
        this.configurationFileName = builder.configurationFileName;
        this.usesEBPAJGaiji = builder.usesEBPAJGaiji;

        this.settings = createSettingsProcessors(builder.job.deviceConfigurations);
        this.chapters = new ArrayList<ChapterProcessor>(builder.chapters.size());
        for (final Chapter chapter : builder.chapters) {
            chapters.add(new ChapterProcessor(chapter));
        }
    }

    public static void throwIfNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Grouping and order follow the iteration order of the given maps, and each SettingsProcessor
     * derives its output directory when constructed.
     */
    public Collection<Collection<SettingsProcessor>> createSettingsProcessors(Map<String, DeviceConfiguration> configs) {
        final Collection<Collection<SettingsProcessor>> collections = new ArrayList<Collection<SettingsProcessor>>(configs.size());
        for (final Entry<String, DeviceConfiguration> e : configs.entrySet()) {
            final String configName = e.getKey();
            final DeviceConfiguration config = e.getValue();
            final Collection<SettingsProcessor> processors = new ArrayList<SettingsProcessor>(config.settings.size());
            for (final Entry<String, Settings> e2 : config.settings.entrySet()) {
                final String settingName = e2.getKey();
                final Settings settings = e2.getValue();
                final SettingsProcessor p = new SettingsProcessor(configName, config, settingName, settings);
                processors.add(p);
            }
            collections.add(processors);
        }
        return collections;
    }

    /**
     * Every chapter must be dumped before any metadata is written, because the global metadata and
     * the metadata-chapter merge both read each SettingsProcessor's full result list.
     */
    public void process() throws IOException {
        for (final ChapterProcessor chapter : chapters) {
            chapter.dumpContent();
        }

        if (!Job.outputContents) {
            return;
        }

//      出力後にメタデータチャプターのＪＳＯＮを結合する
        for (final Collection<SettingsProcessor> processors : settings) {
            for(final SettingsProcessor sp : processors) {
                // Global metadata is written before the merge; it skips metadata chapters, so
                // their later removal does not affect it.
                sp.writeGlobalMetadataFile();
                sp.mergeMetadataChapter();
                if (Job.packJSON) {
                    final String configurationPath = FileUtility.getAbsolutePath(sp.directoryPath, configurationFileName);
                    // Concatenates the configuration file into a sibling, for example
                    // "configuration.json" becomes "configuration_pack.json"; a name not ending in
                    // ".json" leaves the output path equal to the input path.
                    CatJson.cat(configurationPath, configurationPath.replaceFirst("\\.json$", "_pack.json"), false);
                }
            }
        }
    }

    /**
     * One input document, its optional spine entry and an optional XHTML fallback; when a fallback
     * is chosen it supplies both the file path and the media type.
     */
    public static final class Chapter {

        public final String contentFilePath;
        public final EPUBPublication.SpineItemRef spineItem;
        public final boolean isMetadataChapter;
        private final ManifestItem fallback;

        public Chapter(String contentFilePath, EPUBPublication.SpineItemRef spineItem) {
            this(contentFilePath, spineItem, false, false);
        }

        public Chapter(String contentFilePath, EPUBPublication.SpineItemRef spineItem, boolean usesFallback, boolean isMetadataChapter) {
            PublicationProcessor.throwIfNull(contentFilePath);
            this.isMetadataChapter = isMetadataChapter;
            this.fallback = usesFallback ? selectFallback(spineItem) : null;
            this.contentFilePath = contentFilePath;
            this.spineItem = spineItem;
        }

        /**
         * Picks the first XHTML item in the fallback chain, but only for a spine item whose own
         * media type is known and not XHTML; otherwise returns null.
         */
        public static ManifestItem selectFallback(EPUBPublication.SpineItemRef spine) {
            if(spine == null) {
                return null;
            }

            final String spineMIMEType = spine.getMediaType();
            if (spineMIMEType == null
                    || spineMIMEType.equalsIgnoreCase("application/xhtml+xml")) {
                return null;
            }
            final ManifestItem[] fallbacks = spine.getFallbackChain();
            if (fallbacks == null || fallbacks.length <= 0) {
                return null;
            }
            for (final ManifestItem item : fallbacks) {
                final String fallbackMIMEType = item.getMediaType();
                if (fallbackMIMEType == null
                        || !fallbackMIMEType.equalsIgnoreCase("application/xhtml+xml")) {
                    continue;
                }
                return item;
            }
            return null;
        }

        public String getFilePath() {
            if (fallback == null) {
                return contentFilePath;
            }
            return fallback.getPath();
        }

        /**
         * Returns null for a chapter without a spine item, even though a path is still available
         * from getFilePath.
         */
        public String getMediaType(){
            if( spineItem == null ){
                return null;
            }
            if (fallback == null) {
                return spineItem.getMediaType();
            }
            return fallback.getMediaType();
        }
    }

    /**
     * Listener that adds nothing to DefaultWebFrameListener, used when painted images need not be
     * tracked.
     */
    public static final class NullImageCollector extends DefaultWebFrameListener implements WebFrameListener {
    }

    /**
     * Records every painted image with its area for coverage checks. When given an image
     * directory, it also copies top-frame images found under the content base URL into it.
     */
    public static final class PaintedImageCollector extends DefaultWebFrameListener implements WebFrameListener {

        private final List<DefaultWebFrameListener.PaintedImage> paintedImages = new ArrayList<DefaultWebFrameListener.PaintedImage>();
        private final String baseURL;
        private final String baseDirectoryPath;
        private final String imageDirectoryPath;

        public PaintedImageCollector(String baseURL, String baseDirectoryPath, String imageDirectoryPath) {
            this.baseURL = baseURL;
            this.baseDirectoryPath = baseDirectoryPath;
            this.imageDirectoryPath = imageDirectoryPath;
        }

        @Override
        public void didPaintImage(String nodeName, String url, float x,
                float y, float w, float h, boolean isOnTopFrame) {
            final Area area = new Area(x, y, w, h);
            final DefaultWebFrameListener.PaintedImage image = new DefaultWebFrameListener.PaintedImage(area, url);
            // Every image is recorded before the filters below, so sub-frame and object images
            // still count for the single-image coverage check.
            paintedImages.add(image);
            if (!isOnTopFrame) {
                return;
            }
            if ("object".equals(nodeName)) { // images referred to by object elements are not copied
                return;
            }
            if (url.startsWith(baseURL)) {
                final String path = url.substring(baseURL.length());
                copyImageIfNeeded(path);
            }
        }

        /**
         * Copies an image at most once: nothing happens without an image directory, when the
         * source is missing or when the destination already exists.
         */
        private void copyImageIfNeeded(String imagePath) {
            if (imageDirectoryPath == null) {
                return;
            }
            final File src = new File(baseDirectoryPath, imagePath);
            final File dst = new File(imageDirectoryPath, imagePath);
            if (src.exists() && !dst.exists()) {
                FileUtility.createDirectoryOrThrow(new File(dst.getParent()));
                try {
                    FileUtility.copyFile(src, dst);
                } catch (IOException e) {
                    throw new RuntimeException("Failed to copy image file: " + imagePath);
                }
            }
        }

        /**
         * Returns a new array in paint order, so callers cannot change the collected list.
         */
        @Override
        public PaintedImage[] getPaintedImages() {
            return paintedImages.toArray(new DefaultWebFrameListener.PaintedImage[0]);
        }
    }
}
