/*
 * Command-line driver that turns arguments into settings on the static fields of Job and then runs
 * a conversion. main loads the SAX parser factory, lets OptionParser map each leading "-option"
 * argument by reflection to a public parseOptionXxx method that sets Job fields, and has
 * OptionCorrector warn about, reject or adjust conflicting combinations and fill in defaults.
 * Exercise then brackets the run with DumpPDF.setUp and tearDown. With -file-list it writes a
 * file-list JSON for the source; otherwise it configures a DumpPDF renderer with scripts and style
 * sheets, builds a Job from a JSON job file, a .txt list of inputs or a single input, and hands it
 * to JobProcessor. Because all settings live in Job's static fields, parsing and correction must
 * finish before processing starts.
 */
import com.talbeza.util.epub.preprocess.DumpPDF;
import com.talbeza.util.epub.preprocess.FileUtility;
import com.talbeza.util.epub.preprocess.FontFaceType;
import com.talbeza.util.epub.preprocess.Job;
import com.talbeza.util.epub.preprocess.JobProcessor;
import com.talbeza.util.epub.preprocess.NamespaceAwareSAXParserFactory;
import com.talbeza.util.epub.preprocess.SimpleHTMLProcessor;
import com.talbeza.util.epub.preprocess.StringUtility;
import com.talbeza.util.epub.preprocess.filelist.FileListMaker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the output directory taken from the last positional argument; the processing methods
 * read every other setting from Job's static fields.
 */
public class Exercise {
    /**
     * Walks the argument array with one shared cursor, index. Option methods that take values
     * advance it themselves, so the loop in parse then steps past both the option and its values.
     */
    public static class OptionParser {
        /**
         * After parse returns, points at the source path; the output directory is the next
         * argument.
         */
        private int index;
        private String[] args;
        
        public OptionParser(String[] args) {
            this.args = args;
        }
        public void parse() {
            // Starts at 1, so args[0] is never read as an option or a path. For {"x", "-jpeg",
            // "-quality", "80", "in.epub", "out"}: -jpeg is handled at 1, parseOptionQuality
            // consumes 80 and leaves index at 3, the loop's increment moves to 4, and "in.epub"
            // stops the loop because it has no leading hyphen.
            for (this.index = 1; this.index < this.args.length && args[index].startsWith("-"); index++) {
                parseOption(args[index]);
            }
            
            // Needs two arguments from index onward; in the example above a length of 6 is not
            // below 4 + 2, so parsing passes, while a missing output directory exits with status
            // 1.
            if (args.length < index + 2) {
                System.err.println("Error: Not found input file and/or output directory argument(s)");
                System.exit(1);
            }
        }
        
        /**
         * Meaningful only after parse has succeeded; reads the argument right after the source
         * path.
         */
        public String outputPath() {
            return this.args[this.index + 1];
        }
        
        public String srcPath() {
            return this.args[this.index];
        }
        
        /**
         * Reached by -find-libjsig; it prints and exits during parsing, so later options and the
         * paths are never looked at.
         */
        public void parseOptionFindLibjsig() {
            Exercise.printLibjsigPathAndExit();
        }
        
        public void parseOptionMarginOff() {
            Job.isMarginOff = true;
        }

        /**
         * The font and screen size options add to collections, so several may be combined;
         * OptionCorrector adds defaults only when none were given.
         */
        public void parseOptionFontDefault() {
            Job.outputFontFaceTypes.add(FontFaceType.DEFAULT);
        }

        public void parseOptionFontSerif() {
            Job.outputFontFaceTypes.add(FontFaceType.SERIF);
        }

        public void parseOptionFontSansSerif() {
            Job.outputFontFaceTypes.add(FontFaceType.SANS_SERIF);
        }

        public void parseOptionJpeg() {
            Job.isJpeg = true;
        }

        public void parseOptionGrayScale() {
            Job.isJpegGrayScale = true;
        }
        
        /**
         * Consumes the next argument as a factor in (0, 1]. A value outside that range or a
         * non-number only prints a message and leaves Job.jpegCompressionFactor unchanged, and the
         * value is consumed either way; "-compression-factor 1.5" warns and parsing continues with
         * the argument after 1.5.
         */
        public void parseOptionCompressionFactor() {
            if (index + 1 < args.length) {
                index++;
                double f = -1;
                try {
                    f = Double.parseDouble(args[index]);
                    if (0 < f && f <= 1.0) {
                        Job.jpegCompressionFactor = f;
                    } else {
                        System.err.println("invalid compression factor: " + f);
                    }
                } catch (NumberFormatException e) {
                    System.err.println("invalid compression factor: " + args[index]);
                }
            } else {
                System.err.println("Error: Not found compression factor.");
                System.exit(1);
            }
        }

        public void parseOptionNoSizeOptimize() {
            Job.isNoSizeOptimize = true;
        }

        /**
         * Unlike the compression factor, a quality outside 0 to 100 or a non-integer ends the
         * program with status 1. An accepted value makes Job.quality non-negative, which
         * validateQuality and validatePDFEPUB treat as "given".
         */
        public void parseOptionQuality() {
            if (index + 1 < args.length) {
                index++;
                int i = -1;
                try {
                    i = Integer.parseInt(args[index]);
                    if (0 <= i && i <= 100) {
                        Job.quality = i;
                    } else {
                        System.err.println("invalid JPEG quality: " + i);
                        System.exit(1);
                    }
                } catch (NumberFormatException e) {
                    System.err.println("invalid JPEG quality: " + args[index]);
                    System.exit(1);
                }
            } else {
                System.err.println("Error: Not found JPEG quality value.");
                System.exit(1);
            }
        }

        public void parseOptionBmp() {
            Job.isBmp = true;
        }

        /**
         * Accepted so that -nozip is not reported as unknown, but it changes no setting.
         */
        public void parseOptionNozip() {
        }

        public void parseOptionPrePaginated() {
            Job.isPrePaginated = true;
        }

        public void parseOptionHvga() {
            Job.outputScreenSizes.add("HVGA");
        }

        public void parseOptionSvga() {
            Job.outputScreenSizes.add("SVGA");
        }

        public void parseOptionUxga() {
            Job.outputScreenSizes.add("UXGA");
        }

        public void parseOptionWdvga() {
            Job.outputScreenSizes.add("WDVGA");
        }

        /**
         * Takes the following argument as the path of a settings JSON file, which createJob
         * prefers over the built-in configurations.
         */
        public void parseOptionSettings() {
            if (index < args.length) {
                index++;
                Job.jsonPath = args[index];
            }
        }

        public void parseOptionNavigationDocument() {
            Job.navigationDocument = true;
        }

        /**
         * The check runs before drawNombre is set, so it warns when -nombre or -nombre-center
         * already appeared earlier; for "-nombre -nombre-center" the second option warns yet still
         * sets both drawNombre and nombreCenter.
         */
        public void parseOptionNombre() {
            OptionCorrector.validateNombreAndNombreCenter();
            Job.drawNombre = true;
        }

        public void parseOptionTitle() {
            Job.drawTitle = true;
        }

        public void parseOptionNombreCenter() {
            OptionCorrector.validateNombreAndNombreCenter();
            Job.drawNombre = true;
            Job.nombreCenter = true;
        }

        public void parseOptionForceFirstPageRecto() {
            Job.forceFirstPageRecto = true;
        }
        
        public void parseOptionForceWritingMode() {
            Job.forceWritingMode = true;
        }

        public void parseOptionFirstPageNoNombreTitle() {
            Job.firstPageNoNombreTitle = true;
        }

        /**
         * Stores the path only; dump reads the file later and exits if it does not exist.
         */
        public void parseOptionUserStyleSheet() {
            if (index < args.length) {
                index++;
                Job.userStyleSheetPath = args[index];
            }
        }

        public void parseOptionExpandPageHeight() {
            Job.shouldExpandRenderViewHeight = true;
        }

        public void parseOptionFileList() {
            Job.isFileList = true;
        }
        
        public void parseOptionImageList() {
            Job.requiresImageList = true;
        }
        
        /**
         * Sets the flag and takes the next argument as the destination path for copied images.
         */
        public void parseOptionImageCopy() {
            Job.requiresImageCopy = true;
            if (index < args.length) {
                index++;
                Job.imageCopyPath = args[index];
            }
        }
        
        public void parseOptionRichNavigation() {
            Job.richNavigationDocument = true;
        }
        
        public void parseOptionSelectionRegion() {
            Job.selectionRegion = true;
        }

        /**
         * Debug mode turns selection region output on as well.
         */
        public void parseOptionSelectionRegionDebug() {
            Job.selectionRegion = true;
            Job.selectionRegionDebug = true;
        }

        public void parseOptionTextMap() {
            Job.outputEPUBCFITextMap = true;
        }

        /**
         * Turning off content output also switches to pre-paginated mode; validateDisableRendering
         * then warns about options that only matter when pages are rendered.
         */
        public void parseOptionDisableRendering() {
            Job.outputContents = false;
            Job.isPrePaginated = true;
        }

        /**
         * Consumes two following arguments, width then height, e.g. "-pre-paginated-max-size 800
         * 1200". With no following argument the option is ignored. A non-integer value throws, and
         * parseOption reports that as an unknown option.
         */
        public void parseOptionPrePaginatedMaxSize() {
            if (this.index + 1 >= this.args.length) {
                return;
            }
            index++;
            Job.prePaginatedMaxWidth = Integer.parseInt(this.args[index]);
            index++;
            Job.prePaginatedMaxHeight = Integer.parseInt(this.args[index]);
        }
        
        public void parseOptionPackJson() {
            Job.packJSON = true;
        }
        
        public void parseOptionIgnoresBrokenImage() {
            Job.ignoresBrokenImage = true;
        }
        
        public void parseOptionApplyRecommendedStyleSheet() {
            Job.appliesRecommendedStyleSheet = true;
        }
        
        /**
         * Ignored without a following argument; when set, validatePreviewPackage requires
         * pre-paginated mode.
         */
        public void parseOptionPreviewPackage() {
            if (this.index + 1 >= this.args.length) {
                return;
            }
            index++;
            Job.previewPackage = this.args[index];
        }
        
        public void parseOptionPreviewOutputPath() {
            if (this.index + 1 >= this.args.length) {
                return;
            }
            index++;
            Job.previewPackageOutputPath = this.args[index];
        }
        
        public void parseOptionImageEpub() {
            Job.isImageEPUBPackage = true;
        }
        
        public void parseOptionPdfEpub() {
            Job.isPDFEPUBPackage = true;
        }
        
        public void parseOptionUseOriginalImage() {
            Job.usesOriginalImage = true;
        }
        
        /**
         * Builds the method suffix: lowercases the option, then repeatedly deletes the first
         * hyphen and uppercases the character that moves into its place. Trace for
         * "-nombre-center": "-nombre-center" becomes "Nombre-center", then "NombreCenter". A
         * trailing hyphen leaves no character to uppercase and throws, which parseOption turns
         * into the unknown option warning.
         */
        private String optionStringToUpperCamelCase(String optionString) {
            StringBuffer option = new StringBuffer(optionString.toLowerCase());
            for (int hyphenIndex = option.indexOf("-"); hyphenIndex != -1; hyphenIndex = option.indexOf("-")) {
                option.deleteCharAt(hyphenIndex);
                option.setCharAt(hyphenIndex, Character.toUpperCase(option.charAt(hyphenIndex)));
            }
            return option.toString();
        }
        
        /**
         * Looks up "parseOption" plus the suffix among this class's public no-argument methods and
         * calls it. Any exception, whether from a missing method or from inside the option method,
         * is caught here, reported as an unknown option, and parsing continues; System.exit calls
         * inside option methods still end the process.
         */
        private void parseOption(String optionString) {
            try {
                String option = optionStringToUpperCamelCase(optionString);
                Method method = getClass().getMethod("parseOption" + option);
                method.invoke(this);
            } catch (Exception e) {
                System.err.println("Warning: Unknown option " + optionString + ".");
            }
        }
    }
    
    /**
     * Checks the combined Job settings after parsing. Some checks only warn, others print an error
     * and exit with status 1, and the correct* methods change settings before defaults are filled
     * in.
     */
    public static class OptionCorrector {
        public static void validateNombreAndNombreCenter() {
            if (Job.drawNombre) {
                System.err.println("Warning: cannot use -nombre and -nombre-center at the same time.");
            }
        }

        /**
         * Must run before addDefaults, because the defaults make outputScreenSizes non-empty and
         * would trigger this warning on every run that uses -settings.
         */
        private static void validateSettings() {
            // -settingPathとその他のオプションは同時に使えない
            if (Job.jsonPath != null && !Job.outputScreenSizes.isEmpty()) {
                System.err.println("Warning: -settings cannot use with -hvga, -svga, -uxga and/or -wdvga.");
            }
        }

        private static void validateJpegBmp() {
            if (Job.isJpeg && Job.isBmp) {
                System.err.println("Warning: cannot use -jpeg and -bmp at the same time.");
            }
        }

        /**
         * -nombre-center also sets drawNombre, so this check covers all three options the message
         * names.
         */
        private static void validateFirstPageNoNombreTitle() {
            if (Job.firstPageNoNombreTitle && !Job.drawNombre && !Job.drawTitle) {
                System.err.println("Warning: cannot use -first-page-no-nombre-title without -nombre, -title or -nombre-center.");
            }
        }

        private static void validateGrayScale() {
            if (Job.isJpegGrayScale && !Job.isJpeg) {
                System.err.println("Warning: -gray-scale without -jpeg is useless.");
            }
        }
        
        private static void validateEPUBCFITextMap() {
            if (!Job.outputEPUBCFITextMap) {
                return;
            }
            
            if (Job.navigationDocument) {
                System.err.println("Warning: cannot use -text-map option with -navigation-document");
            }
            
            if (Job.richNavigationDocument) {
                System.err.println("Warning: cannot use -text-map option with -rich-navigation");
            }
        }
        
        /**
         * Applies only with -pack-json, which needs pre-paginated mode and excludes a settings
         * file, BMP, navigation, page decorations, file and image lists, image copies, text maps
         * and disabled rendering; any violation exits with status 1.
         */
        private static void validatePackJSON() {
            if (!Job.packJSON) {
                return;
            }
            
            if (!Job.packJSON || !Job.isPrePaginated) {
                System.err.println("Error: invalid options with -pack-json");
                System.exit(1);
            }
            if (Job.jsonPath != null ||
                    Job.isBmp ||
                    Job.navigationDocument ||
                    Job.drawNombre ||
                    Job.drawTitle ||
                    Job.nombreCenter ||
                    Job.firstPageNoNombreTitle ||
                    Job.isFileList ||
                    Job.requiresImageList ||
                    Job.requiresImageCopy ||
                    Job.outputEPUBCFITextMap ||
                    !Job.outputContents) {
                System.err.println("Error: invalid option with -pack-json");
                System.exit(1);
            }
        }
        
        /**
         * outputContents is false only after -disable-rendering, so this returns at once
         * otherwise. Every problem found here is a warning; the run continues.
         */
        private static void validateDisableRendering() {
            if (Job.outputContents) {
                return;
            }
            if (!Job.outputEPUBCFITextMap) {
                System.err.println("Warning: cannot use -disable-rendering option without -text-map");
            }
            if (Job.isMarginOff ||
                    Job.isJpeg ||
                    Job.isJpegGrayScale ||
                    Job.isBmp ||
                    Job.navigationDocument ||
                    Job.drawNombre ||
                    Job.drawTitle ||
                    Job.nombreCenter ||
                    Job.forceFirstPageRecto ||
                    Job.forceWritingMode ||
                    Job.firstPageNoNombreTitle ||
                    Job.shouldExpandRenderViewHeight ||
                    Job.isFileList ||
                    Job.requiresImageList ||
                    Job.requiresImageCopy ||
                    Job.richNavigationDocument ||
                    Job.selectionRegion ||
                    Job.packJSON) {
                System.err.println("Warning: invalid option with -disable-rendering");
            }
        }
        
        /**
         * Returns true when the run is not pre-paginated or rendering is disabled. Otherwise it
         * returns false if the user named any font face or screen size, since correctPrePagenated
         * supplies the pre-paginated font and size itself.
         */
        private static boolean validatePrePagenated() {
            boolean valid = true;
            if (!Job.isPrePaginated) {
                return valid;
            }
            
            if (!Job.outputContents) {
                return valid;
            }

            if (!Job.outputFontFaceTypes.isEmpty()) {
                System.err.println("Warning: -font-default, -font-serif and/or -font-sans-serif with -pre-pagenated are useless.");
                valid = false;
            }
            if (!Job.outputScreenSizes.isEmpty()) {
                System.err.println("Warning: -hvga, -svga, -uxga and/or -wdvga with -pre-pagenated are useless.");
                valid = false;
            }
            return valid;
        }
        
        /**
         * -preview-output-path alone exits; -preview-package, with or without an output path,
         * requires pre-paginated mode.
         */
        private static void validatePreviewPackage() {
            if (Job.previewPackage == null && Job.previewPackageOutputPath == null) {
                return;
            }
            
            if (Job.previewPackage == null && Job.previewPackageOutputPath != null) {
                System.err.println("Error:  -preview-output-path must be used with -preview-package option.");
                System.exit(1);
            }
            
            if (!Job.isPrePaginated) {
                System.err.println("Error: invalid option with -preview-package or -preview-output-path");
                System.exit(1);
            }
        }
        
        /**
         * Image EPUB output requires JPEG or BMP images and pre-paginated mode, and cannot be
         * combined with -pdf-epub.
         */
        private static void validateImageEPUB() {
            if (!Job.isImageEPUBPackage) {
                return;
            }
            
            if (!(Job.isJpeg || Job.isBmp) || !Job.isPrePaginated) {
                System.err.println("Error: invalid options with -image-epub");
                System.exit(1);
            }
            
            if (Job.isPDFEPUBPackage) {
                System.err.println("Error: invalid options with -image-epub");
                System.exit(1);
            }
        }
        
        /**
         * PDF EPUB output requires pre-paginated mode and -pack-json. It also rejects every image
         * encoding option, including a given quality (non-negative) or compression factor
         * (non-null), the preview options and the other listed outputs.
         */
        private static void validatePDFEPUB() {
            if (!Job.isPDFEPUBPackage) {
                return;
            }
            
            if (!Job.isPrePaginated || !Job.packJSON) {
                System.err.println("Error: invalid options with -pdf-epub");
                System.exit(1);
            }
            
            if (Job.isJpeg ||
                Job.isJpegGrayScale ||
                Job.isNoSizeOptimize ||
                (Job.jpegCompressionFactor != null) ||
                (Job.quality >= 0) ||
                (Job.previewPackage != null) ||
                (Job.previewPackageOutputPath != null) ||
                Job.isBmp ||
                Job.isImageEPUBPackage ||
                Job.navigationDocument ||
                Job.isFileList ||
                Job.selectionRegion ||
                Job.requiresImageList ||
                Job.requiresImageCopy ||
                Job.outputEPUBCFITextMap ||
                !Job.outputContents) {
                System.err.println("Error: invalid options with -pdf-epub");
                System.exit(1);
            }
        }
        
        /**
         * Original images require both pre-paginated mode and -jpeg.
         */
        private static void validateOriginalImage() {
            if (!Job.usesOriginalImage) {
                return;
            }
            
            if (!Job.isPrePaginated) {
                System.err.println("Error: invalid options with -use-original-image");
                System.exit(1);
            }
            
            if (!Job.isJpeg) {
                System.err.println("Error: invalid options with -use-original-image");
                System.exit(1);
            }
        }
        
        /**
         * A quality of 0 or more and a non-null compression factor both mean the option was given,
         * so using both exits.
         */
        private static void validateQuality() {
            if (Job.quality >= 0 && Job.jpegCompressionFactor != null) {
                System.err.println("Error: cannot use -compression-factor and -quality at the same time.");
                System.exit(1);
            }
        }
        
        /**
         * Clears user font faces when validatePrePagenated fails, then forces DEFAULT and SVGA for
         * pre-paginated runs. Screen sizes are not cleared: with -pre-paginated -hvga the warning
         * prints and SVGA is added next to HVGA. With -disable-rendering the validation passes,
         * and DEFAULT and SVGA are still added.
         */
        private static void correctPrePagenated() {
            if (!validatePrePagenated()) {
                Job.outputFontFaceTypes.clear();
            }
            if (Job.isPrePaginated) {
                Job.outputFontFaceTypes.add(FontFaceType.DEFAULT);
                Job.outputScreenSizes.add("SVGA");
            }
        }
        
        /**
         * Decides by Job.isImage(); returning false makes correctNombreTitle switch the drawing
         * off.
         */
        private static boolean validateNombreTitle() {
            // -nombre等は、-jpeg または-bmpオプションが指定されているときのみ有効
            if ((Job.drawNombre || Job.drawTitle)
                    && !Job.isImage()) {
                System.err.println("Warning: -nombre, -title and/or -nombre-center should use with -jpeg or -bmp.");
                return false;
            }
            return true;
        }
        
        /**
         * Only drawNombre and drawTitle are reset; nombreCenter keeps whatever the parser set.
         */
        private static void correctNombreTitle() {
            if (!validateNombreTitle()) {
                Job.drawNombre = Job.drawTitle = false;
            }
        }
        
        /**
         * -1 in both fields means the option was not given. With an image list or image copy the
         * size is dropped by correctPrePaginatedMaxSize rather than rejected.
         */
        private static boolean validatePrePaginatedMaxSize() {
            if (Job.prePaginatedMaxWidth == -1 && Job.prePaginatedMaxHeight == -1) {
                return true;
            }
            
            if (Job.requiresImageList || Job.requiresImageCopy) {
                System.err.println("Warning: cannot use -pre-paginated-max-size with -image-list and/or -image-copy. -pre-paginated-max-size will be ignored.");
                return false;
            }
            return true;
        }
        
        private static void correctPrePaginatedMaxSize() {
            if (!validatePrePaginatedMaxSize()) {
                Job.prePaginatedMaxWidth = Job.prePaginatedMaxHeight = -1;
            }
        }
        
        private static void addDefaultFontFaceTypesIfNeeded() {
            if (Job.outputFontFaceTypes.isEmpty()) {
                Job.outputFontFaceTypes.add(FontFaceType.DEFAULT);
            }
        }
        
        /**
         * Runs after correctPrePagenated, so it only fires for runs that are not pre-paginated and
         * named no size; those get both HVGA and SVGA.
         */
        private static void addDefaultOutputScreenSizesIfNeeded() {
            if (Job.outputScreenSizes.isEmpty()) {
                Job.outputScreenSizes.add("HVGA");
                Job.outputScreenSizes.add("SVGA");
            }
        }
        
        /**
         * Runs every check before anything is corrected, so each sees only what the user typed,
         * and the exiting checks stop the program before processing begins.
         */
        private static void validate() {
            validateSettings();
            validateJpegBmp();
            validateFirstPageNoNombreTitle();
            validateGrayScale();
            validateEPUBCFITextMap();
            validateDisableRendering();
            validatePackJSON();
            validatePreviewPackage();
            validateImageEPUB();
            validatePDFEPUB();
            validateOriginalImage();
            validateQuality();
        }
        private static void correctInternal() {
            correctPrePagenated();
            correctNombreTitle();
            correctPrePaginatedMaxSize();
        }
        private static void addDefaults() {
            addDefaultFontFaceTypesIfNeeded();
            addDefaultOutputScreenSizesIfNeeded();
        }
        
        /**
         * Order matters: validation sees the raw options, correction edits them, and defaults are
         * added last so that checks and corrections can tell user choices from defaults.
         */
        public static void correct() {
            validate();
            correctInternal();
            addDefaults();
        }
    }
    
    /**
     * NamespaceAwareSAXParserFactory.load runs before any option is parsed; parse and correct may
     * end the program via System.exit before Exercise is created.
     */
    public static void main(String args[]) throws Exception {
        NamespaceAwareSAXParserFactory.load();
        
        OptionParser parser = new OptionParser(args);
        parser.parse();
        OptionCorrector.correct();
        
        new Exercise(parser.outputPath()).process(parser.srcPath());
    }

    public Exercise(String defaultOutputDirectory) {
        this.defaultOutputDirectory = defaultOutputDirectory;
    }

    /**
     * Job.sourceFileName keeps only the last name element, e.g. "books/a.epub" gives "a.epub".
     * DumpPDF's static setUp and tearDown bracket both the rendering and the file-list paths, and
     * tearDown runs even when doProcess throws.
     */
    private void process(String srcPath) throws FileNotFoundException, IOException {
        Job.sourceFileName = new File(srcPath).getName();

        DumpPDF.load();
        DumpPDF.setUp();
        try {
            doProcess(srcPath);
        } finally {
            DumpPDF.tearDown();
        }
    }
    
    /**
     * Reads line by line and appends a newline after each, so line endings come out as "\n" and
     * the last line always ends with one; concatenated scripts therefore never run together on a
     * single line.
     */
    private String readTextFile(BufferedReader reader) throws IOException {
        StringBuffer buffer = new StringBuffer();
        String str;
        while ((str = reader.readLine()) != null) {
            buffer.append(str + "\n");
        }
        return buffer.toString();
    }

    /**
     * Names start with "/", so they resolve from the classpath root; the text is decoded with the
     * platform default charset.
     */
    private String loadJavaScript(String fileName) throws IOException {
        InputStream is = Exercise.class.getResourceAsStream(fileName);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            return readTextFile(reader);
        }
    }

    private String jQueryString() throws IOException {
        return loadJavaScript("/scripts/jquery-1.10.2.min.js");
    }
    
    /**
     * Concatenates jQuery and the five text-map scripts, in this fixed order, into one string.
     */
    private String textMapJavaScriptString() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(jQueryString());
        sb.append(loadJavaScript("/scripts/acs.js"));
        sb.append(loadJavaScript("/scripts/acs_epub_cfi.js"));
        sb.append(loadJavaScript("/scripts/dom_text_mapper.js"));
        sb.append(loadJavaScript("/scripts/epub_cfi.js"));
        sb.append(loadJavaScript("/scripts/dumpEPUBCFI.js"));
        
        return sb.toString();
    }
    
    private String selectionRegionJavaScriptString() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(loadJavaScript("/scripts/grapheme_cluster.js"));
        sb.append(loadJavaScript("/scripts/selection_region.js"));
        
        return sb.toString();
    }
    
    /**
     * A missing file ends the whole run with status 1; otherwise the text comes back with each
     * line ended by a newline.
     */
    private String readUserStyleSheet(DumpPDF dumpPDF, String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            System.err.println("User style sheet file not found: " + path);
            System.exit(1);
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return readTextFile(reader);
        }
    }
    
    /**
     * Besides storing the scripts in Job.textMapJavaScripts, enabling JavaScript is the only
     * change this method makes to the renderer.
     */
    private void loadTextMapJavaScripts(DumpPDF dumpPDF) throws IOException {
        dumpPDF.setJavaScriptEnabled(true);
        Job.textMapJavaScripts = textMapJavaScriptString();
    }
    
    private void loadSelectionRegionJavaScripts(DumpPDF dumpPDF) throws IOException {
        dumpPDF.setJavaScriptEnabled(true);
        Job.selectionRegionJavaScripts = selectionRegionJavaScriptString();
    }
    
    private void forceWritingMode(DumpPDF dumpPDF) throws IOException {
        dumpPDF.setJavaScriptEnabled(true);

        String userScript = new StringBuilder()
                .append("window.addEventListener(\"load\", function(){")
                .append(jQueryString())
                .append("\t $(function () {")
                .append("\t   var bodyWritingMode = $(\"body\").css(\"-webkit-writing-mode\");")
                .append("\t   var ret = check();")
                .append("\t   if (ret == 1) {")
                .append("\t\t /* content, needs to change html writing mode */")
                .append("\t\t $(\"html\").css(\"-webkit-writing-mode\", bodyWritingMode);")
                .append("\t   }")
                .append("\t   window.location.href = \"dumppdf://\";")
                .append("\t   function check() {")
                .append("\t\t $.expr[':'].webKitWritingMode= function(elem, pos, match) {")
                .append("\t\t   return $(elem).css(\"-webkit-writing-mode\") == match[3];")
                .append("\t\t };")
                .append("\t\t var result = $(\"html:webKitWritingMode('vertical-rl') > body:webKitWritingMode('horizontal-tb') > div:first-child:webKitWritingMode('vertical-rl')\");")
                .append("\t\t if (result.length > 0)")
                .append("\t\t   return 1;")
                .append("\t\t return 0;")
                .append("\t   }")
                .append("\t });")
                .append("});")
                .toString();
                
        dumpPDF.addUserScript(userScript);
    }

    /**
     * -file-list skips the renderer entirely; every other run goes through dump.
     */
    private void doProcess(String srcPath) throws FileNotFoundException, IOException {
        if (Job.isFileList) {
            dumpFileList(srcPath);
        } else {
            dump(srcPath);
        }
    }

    /**
     * For /books/a.epub the result is written to a.epub.json inside the output directory.
     */
    private void dumpFileList(String srcPath) throws IOException {
        File in = new File(srcPath);
        String jsonName = in.getName() + ".json";
        File out = new File(defaultOutputDirectory, jsonName);
        FileListMaker.epubFileToFileListJSON(in, out);
    }
    
    /**
     * Configures one DumpPDF and its SimpleHTMLProcessor, builds a Job and runs it; destroy sits
     * in finally so the renderer is released even if building or processing throws.
     */
    private void dump(String srcPath) throws FileNotFoundException, IOException {
        DumpPDF dumpPDF = new DumpPDF();
        dumpPDF.setIgnoresBrokenImage(Job.ignoresBrokenImage);
        try {
            SimpleHTMLProcessor htmlProcessor = new SimpleHTMLProcessor(dumpPDF);
            
            if (Job.forceWritingMode) {
                forceWritingMode(dumpPDF);
            }
            
            if (Job.outputEPUBCFITextMap) {
                loadTextMapJavaScripts(dumpPDF);
            }
            
            if (Job.selectionRegion) {
                loadSelectionRegionJavaScripts(dumpPDF);
            }
            
            // JavaScript stays off unless one of the three script features asked for it; the
            // navigation option below may switch it back on.
            if (!Job.forceWritingMode && !Job.selectionRegion && !Job.outputEPUBCFITextMap) {
                dumpPDF.setJavaScriptEnabled(false);
            }
            
            // The added script hides every nav element, then shows only the first nav whose
            // epub:type is toc or, failing that, the first nav with no epub:type. The Java escapes
            // leave one backslash before the colon in the jQuery selector, so epub:type is read as
            // a single attribute name.
            if (Job.navigationDocument) {
                htmlProcessor.addUserStyleSheet("ol {list-style-type: none;}");
                
                dumpPDF.setJavaScriptEnabled(true);

                String userScript = new StringBuilder()
                        .append("window.addEventListener(\"load\", function(){")
                        .append(jQueryString())
                        .append("\t $(function () {")
                        .append("\t\t $(\"nav\").attr(\"hidden\", \"hidden\");")
                        .append("\t\t if ($(\"nav[epub\\\\:type='toc']\").length > 0) {")
                        .append("\t\t\t$($(\"nav[epub\\\\:type='toc']\")[0]).removeAttr(\"hidden\");")
                        .append("\t\t\treturn;")
                        .append("\t\t }")
                        .append("\t\t if ($(\"nav:not([epub\\\\:type])\").length > 0) {")
                        .append("\t\t\t$($(\"nav:not([epub\\\\:type])\")[0]).removeAttr(\"hidden\");")
                        .append("\t\t\treturn;")
                        .append("\t\t }")
                        .append("\t });")
                        .append("});")
                        .toString();
                        
                dumpPDF.addUserScript(userScript);
            }
            
            // The recommended sheets are added before any user style sheet.
            if (Job.appliesRecommendedStyleSheet) {
                htmlProcessor.addUserStyleSheet(recommendedStyleSheet);
                htmlProcessor.addUserStyleSheetForReflowable(recommendedStyleSheetForReflowable);
            }
            
            if (Job.userStyleSheetPath != null) {
                String css = readUserStyleSheet(dumpPDF, Job.userStyleSheetPath);
                htmlProcessor.addUserStyleSheet(css);
            }

            dumpPDF.setShouldExpandRenderViewHeight(Job.shouldExpandRenderViewHeight);

            Job job = null;
            // A .json source, in any letter case, is a complete job description; it is built
            // without createJob and without defaultOutputDirectory.
            if (StringUtility.caseInsensitivelyEndsWith(srcPath, ".json")) {
                job = Job.fromJSON(new File(srcPath));
            } else {
                List<String> srcPaths = new ArrayList<String>();
                // A .txt source lists one input path per line; empty lines and lines starting with
                // '#' are skipped. Lines not starting with '/' resolve against the list's
                // directory: /books/list.txt with the line a.epub gives /books/a.epub. For a bare
                // "list.txt" the parent is null, so the line resolves against the working
                // directory.
                if (StringUtility.caseInsensitivelyEndsWith(srcPath, ".txt")) {
                    for (String path : FileUtility.readLines(srcPath)) {
                        if (path == null || path.equals("") || path.indexOf('#') == 0) {
                            continue;
                        } else if (path.indexOf('/') != 0) {
                            path = new File(new File(srcPath).getParent(), path).getAbsolutePath();
                        }
                        srcPaths.add(path);
                    }
                } else {
                    srcPaths.add(srcPath);
                }
                job = createJob(srcPaths, defaultOutputDirectory, dumpPDF);
            }
            if (job != null) {
                JobProcessor processor = new JobProcessor(htmlProcessor, job);
                processor.process();
            }
        } finally {
            dumpPDF.destroy();
        }
    }

    /**
     * A settings file from -settings wins over the pre-paginated and default configurations.
     * FileNotFoundException is caught first because it is also an IOException; it is rethrown
     * naming the settings path, while other IOExceptions become a new exception carrying only a
     * fixed message.
     */
    private static Job createJob(List<String> inputFiles, String outputDirectory, DumpPDF dumpPDF) throws FileNotFoundException, IOException {
        if (Job.jsonPath != null) {
            try {
                return Job.withCustomConfigurations(new File(Job.jsonPath), inputFiles, outputDirectory, dumpPDF);
            } catch (FileNotFoundException e) {
                throw new FileNotFoundException("Settings file not found: " + Job.jsonPath);
            } catch (IOException e) {
                throw new IOException("Failed to load settings file.");
            }
        } else {
            try {
                if (Job.isPrePaginated) {
                    return Job.withPrePaginatedConfigurations(inputFiles, outputDirectory, dumpPDF);
                } else {
                    return Job.withDefaultConfigurations(inputFiles, outputDirectory, dumpPDF);
                }
            } catch (IOException e) {
                throw new IOException("Failed to load settings file.");
            }
        }
    }
    
    /**
     * Prints the path on standard output and exits with 0, or reports to standard error and exits
     * with 1; it never returns.
     */
    private static void printLibjsigPathAndExit() {
        File libjsig = findLibjsig();
        if (libjsig == null) {
            System.err.println("libjsig.so is not found.");
            System.exit(1);
        } else {
            System.out.println(libjsig.getPath());
            System.exit(0);
        }
    }

    private static File findLibjsig() {
        String javaHome = System.getProperty("java.home");
        if (javaHome == null)
            return null;

        String osArch = System.getProperty("os.arch"); // e.g. i386
        if (osArch == null)
            return null;

        // For example, java.home "/usr/lib/jvm/jre" and os.arch "amd64" give
        // /usr/lib/jvm/jre/lib/amd64/libjsig.so; from Java 9 on the file is java.home/lib/libjsig.so.
        // Returns null when neither file exists.
        File libjsig = new File(javaHome, "lib/" + osArch + "/libjsig.so");
        if (!libjsig.exists()) {
            libjsig = new File(javaHome, "lib/libjsig.so");
        }
        return libjsig.exists() ? libjsig : null;
    }

    /**
     * Applied to every element with !important, so the document's own column settings, including
     * the -epub- and -webkit- prefixed forms, fall back to automatic columns with a normal gap;
     * body also loses its margin.
     */
    private static final String recommendedStyleSheet = "* {" +
            "columns: auto auto !important;" +
            "-epub-columns: auto auto !important;" +
            "-webkit-columns: auto auto !important;" +
            "column-gap: normal !important;" +
            "-epub-column-gap: normal !important;" +
            "-webkit-column-gap: normal !important;" +
            "}" +
            "body {margin: 0}";

    /**
     * Limits blocks, text and images to the available size, keeps images to 95% height except
     * inside ruby, and lets body size itself.
     */
    private static final String recommendedStyleSheetForReflowable =
            "div, p, span, img, svg {" +
                    "max-width:100%;" +
                    "max-height:100%;" +
                    "}" +
                    "img, svg {" +
                    "max-height:95% !important;" +
                    "}" +
                    "ruby img, ruby svg {" +
                    "max-height:100% !important;" +
                    "}" +
                    "body {" +
                    "width : auto !important;" +
                    "height: auto !important;" +
                    "}";

    /**
     * The last positional argument; dumpFileList and createJob write their output under it.
     */
    private String defaultOutputDirectory;
}
