/*
 * Converts each input file into output trees under the job's output directory, once per output
 * font face. An input can be an EPUB archive, an unpacked EPUB directory, a directory of HTML
 * files or a single HTML file. process loops over font faces on the outside and inputs on the
 * inside, prepares each destination directory, and hands the input to ContentProcessor, which
 * picks a path by input kind and by the Job's static flags. EPUB input goes to EPUBProcessor or
 * RichNavigationDocumentProcessor, which read the OCF container and either build a
 * PublicationProcessor or write access metadata. The static helpers at the end turn EPUB
 * navigation, page progression and language data into builder settings, and Job's static fields
 * serve as shared state that process changes between iterations.
 */
package com.talbeza.util.epub.preprocess;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.talbeza.util.epub.EPUBPublication;
import com.talbeza.util.epub.ManifestItem;
import com.talbeza.util.epub.OCFContainer;
import com.talbeza.util.epub.OCFFileSystemContainer;
import com.talbeza.util.epub.PageProgressionDirection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobProcessor {

    private final HTMLProcessor htmlProcessor;
    private final Job job;

    /**
     * Both arguments are required; a null fails at construction with NullPointerException rather
     * than later inside process.
     */
    public JobProcessor(HTMLProcessor htmlProcessor, Job job) {

        if (htmlProcessor == null)
            throw new NullPointerException();
        if (job == null)
            throw new NullPointerException();

        this.htmlProcessor = htmlProcessor;
        this.job = job;
    }

    /**
     * htmlProcessor is reconfigured once per font face before any input for that face runs, so all
     * inputs under one face share those common settings.
     */
    public void process() throws FileNotFoundException, IOException {

        boolean isFirst = true;
        // Saved once because Job.imageCopyPath is overwritten for each input below; deriving every
        // input's path from this base keeps the paths from nesting, e.g. base "/img" gives
        // "/img/a" for a.epub and then "/img/b" for b.html, not "/img/a/b".
        String baseImageCopyPath = Job.imageCopyPath;
        for (FontFaceType fontFaceType : Job.outputFontFaceTypes) {
            htmlProcessor.configure(job.getCommonSettings(fontFaceType));
            for (String path : job.inputFiles) {
                File imageOutDir = getDestinationDirectory(baseImageCopyPath, path);
                if (imageOutDir != null) {
                    Job.imageCopyPath = imageOutDir.getAbsolutePath();
                }
                String destinationDirectoryPath;
                // When contents are written, the directory tree is built here; otherwise only the
                // path is computed and nothing is created or cleared.
                if (Job.outputContents) {
                    destinationDirectoryPath = prepareDestinationDirectory(job, fontFaceType, path, isFirst);
                    prepareDestinationDirectory(job, fontFaceType, destinationDirectoryPath, isFirst);
                    // Each input clears and recreates its destination tree for the first font face.
                    // Later font faces only add the per-setting subdirectories.
                } else {
                    File directory = getDestinationDirectory(job.outputDirectory, path);
                    destinationDirectoryPath = directory.getAbsolutePath();
                }
                // A new ContentProcessor for each input and font face carries that pair into the
                // nested EPUBProcessor or RichNavigationDocumentProcessor.
                ContentProcessor processor = new ContentProcessor(fontFaceType, destinationDirectoryPath);
                processor.processFile(path);
                // The preview step runs right after each input, against the directory just
                // written; without an explicit preview output path it writes to "preview" under
                // the output directory.
                if (Job.previewPackage != null) {
                    String previewRoot = Job.previewPackageOutputPath != null
                            ? Job.previewPackageOutputPath : new File(job.outputDirectory, "preview").getPath();
                    PreviewBuilder.main(new String[] {Job.previewPackage, destinationDirectoryPath, previewRoot});
                }
            }
            // -r 指定時の EPUBCFI テキストファイル出力は最初の FontFaceType に対してのみ行う
            Job.outputEPUBCFITextMap = false;
            // After the first font face, prepareDestinationDirectory no longer deletes the tree,
            // so outputs for earlier font faces are kept side by side.
            isFirst = false;
        }
    }

    /**
     * 出力先ディレクトリ outDir の下に、srcPath のファイル名から拡張子 (.epub, .htm, .html, .xhtml) を
     * 取り除いた名前のディレクトリを表す File を返します。
     */
    private static File getDestinationDirectory(String outDir, String srcPath) {
        // Strips only a final extension and ignores case: "Book.EPUB" becomes "Book" and "ch1.htm"
        // becomes "ch1", while "notes.html.bak" is kept whole. Only the last path component of
        // srcPath is used, so the result always sits directly under outDir.
        return new File(outDir, new File(srcPath).getName().replaceFirst(
                "(?i)\\.(epub|html?|xhtml)\\z", ""));
    }

    /**
     * Builds outputDirectory/<input name>/<device configuration>/<setting>_<font face> and returns
     * the absolute input directory. For configuration "phone" with setting "small" and a font face
     * that prints as "F", the leaf is ".../phone/small_F". On the first pass the input directory
     * is wiped and the configuration directories are created; later passes rely on those existing
     * and add only their own leaves.
     */
    private static String prepareDestinationDirectory(Job job, FontFaceType fontFaceType, String srcPath, boolean isFirst)
            throws IOException {
        File directory = getDestinationDirectory(job.outputDirectory, srcPath);
        if (isFirst) {
            FileUtility.deleteRecursively(directory);
            FileUtility.createDirectoryOrThrow(directory);
        }
        for (Map.Entry<String, Job.DeviceConfiguration> e : job.deviceConfigurations.entrySet()) {
            File subDirectory = new File(directory, e.getKey());
            if (isFirst) {
                FileUtility.createDirectoryOrThrow(subDirectory);
            }
            for (String settingName : e.getValue().settings.keySet()) {
                FileUtility.createDirectoryOrThrow(new File(subDirectory, settingName + "_" + fontFaceType.toString()));
            }
        }
        return directory.getAbsolutePath();
    }

    private class ContentProcessor {

        public final FontFaceType fontFaceType;
        public final String destinationDirectoryPath;

        public ContentProcessor(FontFaceType fontFaceType, String destinationDirectoryPath) {
            this.fontFaceType = fontFaceType;
            this.destinationDirectoryPath = destinationDirectoryPath;
        }

        /**
         * The rich navigation step runs first and does not return, so with that flag on, the same
         * input is then processed again by the branches below. A non-.epub input with either
         * navigation flag ends the JVM with status 1.
         */
        public void processFile(String path) throws FileNotFoundException, IOException {

            if (Job.richNavigationDocument) {
                if (StringUtility.caseInsensitivelyEndsWith(path, ".epub")) {
                    processRichNavigationDocument(path);
                } else {
                    System.err.println("Input file is not .epub file.");
                    System.exit(1);
                }
            }

            File file = new File(path);

            if (Job.navigationDocument) {
                if (StringUtility.caseInsensitivelyEndsWith(path, ".epub")) {
                    processNavigationDocument(path);
                } else {
                    System.err.println("Input file is not .epub file.");
                    System.exit(1);
                }
            } else if (file.isDirectory()) {
                // A directory counts as an unpacked EPUB only if it holds META-INF/container.xml;
                // otherwise every HTML file found under it is treated as one publication, with the
                // directory as its base.
                if (new File(file, "META-INF/container.xml").isFile()) {
                    OCFContainer container = new OCFFileSystemContainer(path);
                    EPUBProcessor processor = new EPUBProcessor(this, container, path);
                    processor.processOCFContainer();
                } else {
                    processHTMLs(FileUtility.collectHTMLPathsRecursively(file), path);
                }
            } else {
                if (StringUtility.caseInsensitivelyEndsWith(path, ".epub")) {
                    processEPUB(path);
                } else {
                    // A single HTML file is passed by its bare name relative to its parent
                    // directory; a bare relative name such as "a.html" has no parent, so the
                    // current directory is used.
                    String parent = file.getParent();
                    if (parent == null) {
                        parent = ".";
                    }
                    processHTMLs(Collections.singleton(file.getName()), parent);
                }
            }
        }

        /**
         * Each HTML path becomes a chapter with no spine item, in the collection's order. Unlike
         * the EPUB paths, the result is written with no navigation lists and with "html_only.json"
         * as its configuration file name.
         */
        private void processHTMLs(Collection<String> htmlPaths, String baseDirPath)
                throws FileNotFoundException, IOException {

            List<PublicationProcessor.Chapter> chapters = new ArrayList<>(htmlPaths.size());
            for (String htmlPath : htmlPaths) {
                chapters.add(new PublicationProcessor.Chapter(htmlPath, null));
            }

            PublicationProcessor.Builder b = new PublicationProcessor.Builder();
            b.job = JobProcessor.this.job;
            b.processor = JobProcessor.this.htmlProcessor;
            b.fontFaceType = fontFaceType;
            b.contentDirectoryPath = baseDirPath;
            b.chapters = chapters;
            b.destinationDirectoryPath = destinationDirectoryPath;
            b.navigationLists = Collections.emptyList(); // Create zero navigation lists.
            b.configurationFileName = "html_only.json";

            PublicationProcessor processor = b.newProcessor();
            processor.process();
        }

        /**
         * The archive is unpacked into a fresh temporary directory that is deleted in finally, so
         * the directory is removed and the timing line printed even when processing throws.
         * Elapsed milliseconds are divided by 1000.0, so 1234 ms prints as "1.234 sec.".
         */
        private void processEPUB(String epubPath) throws FileNotFoundException, IOException {
            long start = System.currentTimeMillis();
            File tempDir = FileUtility.createTemporaryDirectory();
            try {
                String tempDirPath = tempDir.getAbsolutePath();
                Unzip.execute(epubPath, tempDirPath);
                OCFContainer container = new OCFFileSystemContainer(tempDirPath);
                EPUBProcessor processor = new EPUBProcessor(this, container, tempDirPath);
                processor.processOCFContainer();
            } finally {
                FileUtility.deleteRecursively(tempDir);
                System.out.println(new File(epubPath).getName() + ": "
                        + fontFaceType.toString() + ": "
                        + (System.currentTimeMillis() - start) / 1000.0 + " sec.");
            }
        }

        /**
         * Uses the same unpack, cleanup and timing steps as processEPUB, but only the navigation
         * document is turned into a publication.
         */
        private void processNavigationDocument(String epubPath) throws FileNotFoundException, IOException {
            long start = System.currentTimeMillis();
            File tempDir = FileUtility.createTemporaryDirectory();
            try {
                String tempDirPath = tempDir.getAbsolutePath();
                Unzip.execute(epubPath, tempDirPath);
                OCFContainer container = new OCFFileSystemContainer(tempDirPath);
                EPUBProcessor processor = new EPUBProcessor(this, container, tempDirPath);
                processor.processNavigationDocument();
            } finally {
                FileUtility.deleteRecursively(tempDir);
                System.out.println(new File(epubPath).getName() + ": "
                        + fontFaceType.toString() + ": "
                        + (System.currentTimeMillis() - start) / 1000.0 + " sec.");
            }
        }

        /**
         * The timing line names "access-metadata" in place of a font face, because this output
         * does not depend on one.
         */
        private void processRichNavigationDocument(String epubPath) throws FileNotFoundException, IOException {
            long start = System.currentTimeMillis();
            File tempDir = FileUtility.createTemporaryDirectory();
            try {
                String tempDirPath = tempDir.getAbsolutePath();
                Unzip.execute(epubPath, tempDirPath);
                OCFContainer container = new OCFFileSystemContainer(tempDirPath);
                RichNavigationDocumentProcessor processor = new RichNavigationDocumentProcessor(this, container, tempDirPath);
                processor.processRichNavigationDocument();
            } finally {
                FileUtility.deleteRecursively(tempDir);
                System.out.println(new File(epubPath).getName() + ": "
                        + "access-metadata : "
                        + (System.currentTimeMillis() - start) / 1000.0 + " sec.");
            }
        }
    }

    /**
     * For each device configuration, writes an access-metadata directory holding metadata.json,
     * which describes the rich navigation items, plus copies of their thumbnails. Each written
     * file is recorded in job.richNavigationFiles under its configuration name.
     */
    public class RichNavigationDocumentProcessor {

        private final OCFContainer container;
        private final String contentDirectoryPath;
        private final String destinationDirectoryPath;

        public RichNavigationDocumentProcessor(ContentProcessor contentProcessor, OCFContainer container, String contentDirectoryPath) {
            this.container = container;
            this.contentDirectoryPath = contentDirectoryPath;
            this.destinationDirectoryPath = contentProcessor.destinationDirectoryPath;
        }

        /**
         * A missing document path or an empty item list only prints a message and returns, while a
         * declared path whose file is absent throws FileNotFoundException.
         */
        private void processRichNavigationDocument() throws FileNotFoundException, IOException {
            EPUBPublication publication = container.getEPUBPublication();
            String path = publication.getRichNavigationDocumentPath();
            if (path == null) {
                System.out.println("Rich Navigation Document path not found.");
                return;
            }

            File file = new File(contentDirectoryPath, path);
            if (!file.exists()) {
                throw new FileNotFoundException("Rich Navigation Document not found.");
            }

            EPUBPublication.RichNavigationItem items[] = publication.getRichNavigationItems();
            if (items == null || items.length == 0) {
                System.out.println("Rich Navigation Document does not have any item.");
                return;
            }

            for (Map.Entry<String, Job.DeviceConfiguration> entry : job.deviceConfigurations.entrySet()) {
                String configName = entry.getKey();

                String metadataDirPath = FileUtility.getAbsolutePath(destinationDirectoryPath, configName, "access-metadata");
                try {
                    File metadataFile = new File(metadataDirPath, "metadata.json");
                    // Each configuration gets its own metadata.json; a write failure or a JSON
                    // error stops processing of the remaining configurations.
                    writeMetadataJson(items, metadataFile);
                    job.richNavigationFiles.put(configName, metadataFile);
                } catch (IOException e) {
                    throw new IOException("Could not create metadata.json.");
                } catch (JSONException e) {
                    throw new RuntimeException("Rich Navigation Document is invalid json format.");
                }

                // Copy thumbnail images.
                String imagesDirPath = FileUtility.getAbsolutePath(metadataDirPath, "images");
                // Thumbnails keep their relative path under images. An item whose source or target
                // resolves outside its base directory is skipped, and an existing target is not
                // overwritten, so a thumbnail shared by several items is copied once per
                // configuration.
                for (EPUBPublication.RichNavigationItem item : items) {
                    File src = new File(contentDirectoryPath, item.getThumbnailPath());
                    File dst = new File(imagesDirPath, item.getThumbnailPath());
                    if (!isWithin(new File(contentDirectoryPath), src) || !isWithin(new File(imagesDirPath), dst)) {
                        continue;
                    }
                    if(src.exists() && !dst.exists()) {
                        FileUtility.createDirectoryOrThrow(new File(dst.getParent()));
                        try {
                            FileUtility.copyFile(src, dst);
                        } catch (IOException e) {
                            throw new IOException("could not copy " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
                        }
                    }
                }
            }
        }

        /**
         * Compares canonical paths, which resolve ".." and symbolic links, and requires a
         * separator after the base so "/a/b" does not accept "/a/bc/x". For base "/t/x",
         * "/t/x/img/1.png" is inside, while "/t/x/../y" (canonically "/t/y") and "/t/x" itself are
         * not.
         */
        private boolean isWithin(File base, File file) throws IOException {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        }

        private void writeMetadataJson(EPUBPublication.RichNavigationItem items[], File metadata) throws IOException, JSONException {
            JSONObject root = new JSONObject();
            {
                JSONObject rootContext = new JSONObject();
                rootContext.put("navigation", "http://www.publisher.example/2014/navigation-json");
                root.put("@context", rootContext);
            }

            JSONObject rootNavigation = new JSONObject();
            root.put("navigation", rootNavigation);
            {
                JSONObject navigationContext = new JSONObject();
                rootNavigation.put("@context", navigationContext);
                navigationContext.put("dc", "http://purl.org/dc/elements/1.1/");
                navigationContext.put("ar", "http://schema.org/Article/");

                JSONArray navigationGraph = new JSONArray();
                rootNavigation.put("@graph", navigationGraph);
                for (EPUBPublication.RichNavigationItem item : items) {
                    JSONObject nav = new JSONObject();
                    navigationGraph.put(nav);
                    nav.put("dc:title", item.getTitle());
                    JSONArray creators = new JSONArray();
                    nav.put("dc:creator", creators);
                    for (String creator : item.getCreators()) {
                        creators.put(creator);
                    }
                    nav.put("dc:identifier", item.getIdentifier());
                    nav.put("ar:thumbnailUrl", item.getThumbnailPath());
                    nav.put("href", item.getPath());
                }
            }

            FileUtility.createDirectoryOrThrow(new File(metadata.getParent()));
            Files.write(root.toString(), metadata, Charsets.UTF_8);
        }
    }

    /**
     * Reads one publication from an OCF container, which is either an archive unpacked into a
     * temporary directory or an input directory. It feeds the spine or the navigation document to
     * PublicationProcessor, using the font face and destination of the ContentProcessor that
     * created it.
     */
    public class EPUBProcessor {

        public final OCFContainer container;
        public final FontFaceType fontFaceType;
        public final String contentDirectoryPath;
        public final String destinationDirectoryPath;

        public EPUBProcessor(ContentProcessor contentProcessor, OCFContainer container, String contentDirectoryPath) {
            this.container = container;
            this.fontFaceType = contentProcessor.fontFaceType;
            this.contentDirectoryPath = contentDirectoryPath;
            this.destinationDirectoryPath = contentProcessor.destinationDirectoryPath;
        }

        /**
         * The full publication is written first with configuration.json; then each preview
         * publication listed by the container is written into the same destination under its own
         * configuration file.
         */
        private void processOCFContainer() throws FileNotFoundException, IOException {
            processFullContents();
            processPreviewContents();
        }

        /**
         * Requires a navigation document that exists on disk and has at least one list that is
         * untyped or typed "toc"; otherwise the JVM exits with status 1. The document itself
         * becomes the only chapter.
         */
        private void processNavigationDocument() throws FileNotFoundException, IOException {
            EPUBPublication publication = container.getEPUBPublication();

            String path = publication.getNavigationDocumentPath();
            File f = new File(contentDirectoryPath + '/' + path);
            if (path == null || !f.exists()) {
                System.err.println("Navigation Document not found.");
                System.exit(1);
            }

            EPUBPublication.NavigationList[] navigationLists = publication.getNavigationLists();
            if (navigationLists == null || !hasValidNavigationList(navigationLists)) {
                System.err.println("Navigation Document valid navigation not found.");
                System.exit(1);
            }

            List<GlobalMetadata.NavigationList> metadataNavigationLists = getNavigationLists(publication);
            List<PublicationProcessor.Chapter> chapters = new ArrayList<>(1);
            chapters.add(new PublicationProcessor.Chapter(path, null));

            PublicationProcessor.Builder b = new PublicationProcessor.Builder();
            b.job = JobProcessor.this.job;
            b.processor = JobProcessor.this.htmlProcessor;
            b.fontFaceType = fontFaceType;
            b.contentDirectoryPath = contentDirectoryPath;
            b.chapters = chapters;
            b.destinationDirectoryPath = destinationDirectoryPath;
            b.pageProgressionDirection = JobProcessor.getPageProgressionDirection(publication);
            b.navigationLists = metadataNavigationLists;
            b.configurationFileName = "configuration.json";

            PublicationProcessor processor = b.newProcessor();
            processor.process();
        }

        private void processFullContents() throws FileNotFoundException, IOException {
            EPUBPublication publication = container.getEPUBPublication();
            String jsonFileName = "configuration.json";
            processEPUBPublication(publication, jsonFileName);
        }

        private void processPreviewContents() throws FileNotFoundException, IOException {

            for (String previewID : container.getIDList()) {
                EPUBPublication publication = container.getEPUBPublication(previewID);
                // Preview ID "p1" gives "p1.json", so a preview's output is told apart from the
                // full contents only by its configuration file name.
                String jsonFileName = String.format("%s.json", previewID);
                processEPUBPublication(publication, jsonFileName);
            }
        }

        private void processEPUBPublication(EPUBPublication publication, String jsonFileName)
                throws FileNotFoundException, IOException {

            List<GlobalMetadata.NavigationList> navigationLists = JobProcessor.getNavigationLists(publication);

            EPUBPublication.SpineItemRef[] spineList = publication.getSpineList();
            List<PublicationProcessor.Chapter> chapters;

            // For image or PDF packages, a spine item with a fallback yields two chapters, the
            // fallback-marked one first, so the list can hold up to twice the spine length: three
            // spine items with fallbacks give six chapters.
            if (Job.isImageEPUBPackage || Job.isPDFEPUBPackage) {
                chapters = new ArrayList<>(spineList.length * 2);
                for (EPUBPublication.SpineItemRef spine : spineList) {
                    String htmlPath = spine.getHref();

                    // isImageEPUBPackageまたはisPDFEPUBPackageの場合は、すべてのspine itemに対してimageまたはPDFページを別のspine itemとして扱う
                    ManifestItem fallback = PublicationProcessor.Chapter.selectFallback(spine);

                    // With the PDF option, every spine item must be application/pdf with an
                    // application/xhtml+xml fallback, compared ignoring case; a single mismatch
                    // exits the JVM with status 1.
                    if (Job.isPDFEPUBPackage &&
                            (fallback == null ||
                             !spine.getMediaType().equalsIgnoreCase("application/pdf") ||
                             !fallback.getMediaType().equalsIgnoreCase("application/xhtml+xml"))) {
                        System.err.println("Error: -pdf-epub option is specified but some spine item lacks PDF content.");
                        System.exit(1);
                    }

                    if (fallback != null) {
                        chapters.add(new PublicationProcessor.Chapter(htmlPath, spine, true, true));
                    }
                    chapters.add(new PublicationProcessor.Chapter(htmlPath, spine));
                }
            } else {
                chapters = new ArrayList<>(spineList.length);
                for (EPUBPublication.SpineItemRef spine : spineList) {
                    String htmlPath = spine.getHref();
                    chapters.add(new PublicationProcessor.Chapter(htmlPath, spine));
                }
            }

            PublicationProcessor.Builder b = new PublicationProcessor.Builder();
            b.job = JobProcessor.this.job;
            b.processor = JobProcessor.this.htmlProcessor;
            b.fontFaceType = fontFaceType;
            b.contentDirectoryPath = contentDirectoryPath;
            b.chapters = chapters;
            b.destinationDirectoryPath = destinationDirectoryPath;
            b.pageProgressionDirection = JobProcessor.getPageProgressionDirection(publication);
            b.navigationLists = navigationLists;
            b.configurationFileName = jsonFileName;
            // Unlike the navigation-document path, this path also passes whether EBPAJ gaiji are
            // in use.
            b.usesEBPAJGaiji = JobProcessor.checkUsingEBPAJGaiji(publication);

            PublicationProcessor processor = b.newProcessor();
            processor.process();
        }
    }

    private static boolean hasListOfTypeToc(EPUBPublication.NavigationList[] navigationLists) {
        for (EPUBPublication.NavigationList navigationList : navigationLists) {
            if (Arrays.asList(navigationList.getTypes()).contains("toc")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Differs from hasListOfTypeToc by also accepting a list with no types at all; both methods
     * return true at the first match.
     */
    private static boolean hasValidNavigationList(EPUBPublication.NavigationList[] navigationLists) {
        for (EPUBPublication.NavigationList navigationList : navigationLists) {
            if(navigationList.getTypes().length == 0 || Arrays.asList(navigationList.getTypes()).contains("toc")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the navigation source. With no navigation lists, the nav points become one "toc"
     * list. If a "toc" list is present or there are no nav points, the navigation lists are used
     * alone. Otherwise both are kept, nav points first: a document with only a "page-list" plus
     * ten nav points gives a ten-item toc list followed by the page list.
     */
    private static List<GlobalMetadata.NavigationList> getNavigationLists(EPUBPublication publication) {

        EPUBPublication.NavigationList[] navigationLists = publication.getNavigationLists();
        if (navigationLists == null) {
            return convertNavPointsToNavigationLists(publication);
        }

        if (hasListOfTypeToc(navigationLists) || publication.getNavPoints() == null || publication.getNavPoints().length == 0) {
            return Arrays.asList(toMetadataNavigationLists(navigationLists));
        }

        // combine navigation lists
        List<GlobalMetadata.NavigationList> combinedLists = new  ArrayList<GlobalMetadata.NavigationList>();
        List<GlobalMetadata.NavigationList> navPointsList = convertNavPointsToNavigationLists(publication);
        List<GlobalMetadata.NavigationList> navLists = Arrays.asList(toMetadataNavigationLists(navigationLists));

        combinedLists.addAll(navPointsList);
        combinedLists.addAll(navLists);

        return combinedLists;
    }

    /**
     * Returns one list with type "toc" and no heading; null nav points give that list zero items
     * instead of failing.
     */
    private static List<GlobalMetadata.NavigationList> convertNavPointsToNavigationLists(EPUBPublication publication) {
        EPUBPublication.NavPoint[] nps = publication.getNavPoints();
        if (nps == null) {
            nps = new EPUBPublication.NavPoint[0];
        }
        GlobalMetadata.NavigationList nl = new GlobalMetadata.NavigationList();
        nl.heading = null;
        nl.items = Arrays.asList(toMetadataNavigationItems(nps));
        nl.types = new String[] {"toc"};
        return Collections.singletonList(nl);
    }

    /**
     * Converts element by element, keeping order and index positions, with each list's items
     * converted by toMetadataNavigationItems.
     */
    private static GlobalMetadata.NavigationList[] toMetadataNavigationLists(EPUBPublication.NavigationList[] srcLists) {
        GlobalMetadata.NavigationList[] dstLists = new GlobalMetadata.NavigationList[srcLists.length];
        for (int i = 0; i < srcLists.length; ++i) {
            EPUBPublication.NavigationList srcList = srcLists[i];
            GlobalMetadata.NavigationList dstList = new GlobalMetadata.NavigationList();
            dstList.heading = srcList.getHeading();
            dstList.items = Arrays.asList(toMetadataNavigationItems(srcList.getItems()));
            dstList.types = srcList.getTypes();
            dstLists[i] = dstList;
        }
        return dstLists;
    }

    /**
     * Maps caption to label and path to href, and carries nest level, types and hidden flag over
     * unchanged; an empty source array gives an empty result.
     */
    private static GlobalMetadata.NavigationItem[] toMetadataNavigationItems(EPUBPublication.NavigationItem[] srcItems) {
        GlobalMetadata.NavigationItem[] dstItems = new GlobalMetadata.NavigationItem[srcItems.length];
        for (int i = 0; i < srcItems.length; ++i) {
            EPUBPublication.NavigationItem srcItem = srcItems[i];
            GlobalMetadata.NavigationItem dstItem = new GlobalMetadata.NavigationItem();
            dstItem.label = srcItem.getCaption();
            dstItem.href = srcItem.getPath();
            dstItem.nest = srcItem.getNestLevel();
            dstItem.types = srcItem.getTypes();
            dstItem.hidden = srcItem.isHidden();
            dstItems[i] = dstItem;
        }
        return dstItems;
    }

    /**
     * Any value other than the two explicit directions, including null, maps to "default".
     */
    private static String getPageProgressionDirection(EPUBPublication publication) {
        PageProgressionDirection d = publication.getPageProgressionDirection();
        if (d == PageProgressionDirection.LEFT_TO_RIGHT) {
            return "ltr";
        } else if (d == PageProgressionDirection.RIGHT_TO_LEFT) {
            return "rtl";
        } else {
            return "default";
        }
    }

    /**
     * True only when an EBPAJ guide or guide version is declared and some language is Japanese.
     * The language check ignores case and accepts "ja" or a "ja-" prefix, so "JA-JP" qualifies
     * while "jav" does not.
     */
    private static boolean checkUsingEBPAJGaiji(EPUBPublication publication) {
        if (publication.getEBPAJGuide() != null || publication.getEBPAJGuideVersion() != null) {
            // EBPAJ guide is specified; gaiji is used only for Japanese publications
            boolean hasJaLanguage = false;
            String[] languages = publication.getLanguages();
            for (String language: languages) {
                String lowerLanguage = language.toLowerCase();
                if (lowerLanguage.equals("ja") || lowerLanguage.startsWith("ja-")) {
                    hasJaLanguage = true;
                    break;
                }
            }
            return hasJaLanguage;
        }
        return false;
    }
}
