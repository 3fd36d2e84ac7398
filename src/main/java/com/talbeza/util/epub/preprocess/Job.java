/*
 * Holds the configuration of one conversion job, decoded from JSON with JSONIC into the instance
 * fields, beside process-wide switches kept in static fields. The static fields must be set before
 * any fromJSON call, since decoding filters device configurations by outputScreenSizes unless
 * jsonPath is set, then overrides their format and JPEG settings from those switches. Per chapter,
 * getCommonSettings gives a font-face variant of the common settings, and getDumpArguments merges
 * one device configuration, those settings, the spine item and the static switches into a JSON
 * string.
 */
package com.talbeza.util.epub.preprocess;

import com.talbeza.util.epub.EPUBPublication;
import com.talbeza.util.epub.SpreadLayoutSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

public class Job {
    public static class NombreTitle {
        public int x = 0;
        public int y = 0;
        public int fontSize = 0;
    }

    /**
     * Flat set of values handed on for one chapter; getDumpArguments fills it and encodes it as
     * JSON, so each public field becomes a property and the defaults here remain for any field
     * that method leaves unset.
     */
    public static class DumpArguments {
        public String printSavePath = null;
        public int printSaveWidth = 0;
        public int printSaveHeight = 0;
        public String printSaveFormat = null;
        public double jpegCompressionFactor = 1.0;
        public boolean jpegGrayScale = false;
        /**
         * Stays 3 whenever margins are in use; getDumpArguments sets 1 only for the no-margin
         * case.
         */
        public int marginsType = 3;
        public MarginsCustom marginsCustom = new MarginsCustom();
        public SpreadLayoutSpec spreadLayoutSpec = null;
        public boolean drawNombre = false;
        public boolean nombreCenter = false;
        public int nombreX = 0;
        public int nombreY = 0;
        public int nombreFontSize = 0;
        public boolean drawTitle = false;
        public int titleX = 0;
        public int titleY = 0;
        public int titleFontSize = 0;
        public boolean isPageDirectionRtl = false;
        public int basePageCount = 0;
        public int startPageSide = 0;
        public boolean forceFirstPageRecto = false;
        public boolean forceWritingMode = false;
        public boolean firstPageNoNombreTitle = false;
        public boolean requiresImageList = false;
        public boolean requiresImageCopy = false;
        public String contentURL = null;
        /**
         * -1 is the unset value, matching the static fields of the same name in Job that are
         * copied in here.
         */
        public int prePaginatedMaxWidth = -1;
        public int prePaginatedMaxHeight = -1;
        public String mainTextCFI = null;
        public String dateText = null;
        public boolean selectionRegion = false;
        public boolean selectionRegionDebug = false;
        public String selectionRegionJavaScripts = null;
        public boolean usesEBPAJGaiji = false;
        public int linear = 0;
    }

    /**
     * Output target for one key of deviceConfigurations; format starts as PDF and may be replaced
     * by overrideDeviceConfigurations after decoding.
     */
    public static class DeviceConfiguration {
        public int width = 0;
        public int height = 0;
        public double ppi = 0;
        public String format = "PDF";
        public double jpegCompressionFactor = 1.0;
        public boolean jpegGrayScale = false;
        public Map<String, Settings> settings = new HashMap<String, Settings>();
    }

    public static class Settings implements Cloneable {
        public String standardFontFamily = null;
        public String serifFontFamily = null;
        public String sansSerifFontFamily = null;
        public String nombreFontFamily = null;
        public String titleFontFamily = null;

        public int defaultFixedFontSize = 0;
        public int defaultFontSize = 0;
        public int minimumFontSize = -1;
        public int minimumLogicalFontSize = -1;
        public double textSize = 0;

        /** Container margins. */
        public MarginsCustom marginsCustom = null;
        
        public NombreTitleStyle nombre = null;
        public NombreTitleStyle title = null;
        
        /**
         * Object.clone makes a shallow copy, so the copy shares marginsCustom, nombre and title
         * with the original, and changing their fields through a copy also changes commonSettings.
         */
        @Override
        public Settings clone() {
            try {
                return (Settings) super.clone();
            } catch (CloneNotSupportedException e) {
                // Settings implements Cloneable, so this branch is not reached.
                throw new RuntimeException(e);
            }
        }
    }
    
    /** Data holder class for margin size setting at {@link Settings} class. */
    public static class MarginsCustom {
        public int marginTop = 0;
        public int marginRight = 0;
        public int marginBottom = 0;
        public int marginLeft = 0;
    }
    
    /** Data holder class for nombre and title style settings. */
    public static class NombreTitleStyle {
        public int x = 0;
        public int y = 0;
        public int fontSize = 0;
    }
    
    public DumpPDF dumpPDF;

    /**
     * These static switches are shared by every Job in the process and are read both during
     * fromJSON and in getDumpArguments, so they act as global options rather than per-job data.
     */
    public static boolean isMarginOff = false;
    public static boolean isJpeg = false;
    public static boolean isJpegGrayScale = false;
    public static Double jpegCompressionFactor = null;
    /**
     * Percentage form of the JPEG factor; -1 means unset, and when set it is applied after
     * jpegCompressionFactor, so it takes precedence.
     */
    public static int quality = -1;
    public static boolean isBmp = false;
    public static String jsonPath = null;
    public static String userStyleSheetPath = null;
    public static boolean isPrePaginated = false;
    public static List<FontFaceType> outputFontFaceTypes = new ArrayList<FontFaceType>();
    public static List<String> outputScreenSizes = new ArrayList<String>();
    public static boolean drawNombre = false;
    public static boolean navigationDocument = false;
    public static boolean nombreCenter = false;
    public static boolean drawTitle = false;
    public static boolean forceFirstPageRecto = false;
    public static boolean forceWritingMode = false;
    public static boolean firstPageNoNombreTitle = false;
    public static boolean shouldExpandRenderViewHeight = false;
    public static boolean isFileList = false;
    public static boolean requiresImageList = false;
    public static boolean requiresImageCopy = false;
    public static String imageCopyPath = null;
    public static boolean richNavigationDocument = false;
    public static boolean outputEPUBCFITextMap = false;
    public static boolean outputContents = true;
    public static String textMapJavaScripts = null;
    public static String sourceFileName = null;
    public static int prePaginatedMaxWidth = -1;
    public static int prePaginatedMaxHeight = -1;
    public static boolean packJSON = false;
    public static boolean ignoresBrokenImage = false;
    public static boolean appliesRecommendedStyleSheet = false;
    public static String previewPackage = null;
    public static String previewPackageOutputPath = null;
    public static boolean isImageEPUBPackage = false;
    public static boolean isPDFEPUBPackage = false;
    public static boolean selectionRegion = false;
    public static boolean selectionRegionDebug = false;
    public static String selectionRegionJavaScripts = null;
    public static boolean usesOriginalImage = false;
    public static boolean isNoSizeOptimize = false;

    public static boolean permitShared() {
        return !isPrePaginated && !drawNombre && !drawTitle;
    }
    
    public static boolean isImage() {
        return isJpeg || isBmp;
    }

    public List<String> inputFiles = new ArrayList<String>();
    public String outputDirectory = null;
    public Settings commonSettings = new Settings();
    /**
     * Keys are device names; getDumpArguments looks a device up here and expects the key to be
     * present.
     */
    public Map<String, DeviceConfiguration> deviceConfigurations = new HashMap<String, DeviceConfiguration>();

    public Map<String, File> richNavigationFiles = new HashMap<String, File>();
    /**
     * Applied once per decoded job. The checks run in order, so when isBmp and isJpeg are both set
     * the format ends as JPEG, and isPDFEPUBPackage also forces JPEG.
     */
    private void overrideDeviceConfigurations() {
        for (Map.Entry<String, DeviceConfiguration> e : deviceConfigurations.entrySet()) {
            if (isBmp) {
                e.getValue().format = "BMP";
            }
            if (isJpeg || isPDFEPUBPackage) {
                e.getValue().format = "JPEG";
            }
            if (isJpegGrayScale) {
                e.getValue().jpegGrayScale = true;
            }
            if (Job.jpegCompressionFactor != null) {
                e.getValue().jpegCompressionFactor = jpegCompressionFactor;
            }
            // -quality is the same setting in percent.
            if (Job.quality >= 0) {
                // For example, quality 85 gives a factor of 0.85, replacing any value from
                // jpegCompressionFactor or from the JSON.
                e.getValue().jpegCompressionFactor = quality / 100.0;
            }
        }
    }
    
    public static Job fromJSON(InputStream is) throws IOException {
        Job job = JSON.decode(is, Job.class);
        // Without a jsonPath only devices named in outputScreenSizes are kept; with an empty
        // outputScreenSizes every device is dropped and the check below throws.
        if (jsonPath == null) {
            job.deviceConfigurations.keySet().retainAll(outputScreenSizes);
        }
        if (job.deviceConfigurations.isEmpty()) {
            throw new RuntimeException("deviceConfigurations is empty.");
        }
        job.overrideDeviceConfigurations();
        return job;
    }
    
    public static Job fromJSON(File file) throws FileNotFoundException, IOException {
        try (InputStream is = new FileInputStream(file)) {
            return fromJSON(is);
        }
    }
    
    /**
     * inputFiles, outputDirectory and dumpPDF are set after decoding, so they replace any values
     * the JSON carried for those fields.
     */
    public static Job fromJSON(InputStream is, List<String> inputFiles, String outputDirectory, DumpPDF dumpPDF) throws IOException {
        Job config = fromJSON(is);
        config.inputFiles = inputFiles;
        config.outputDirectory = outputDirectory;
        config.dumpPDF =  dumpPDF;
        return config;
    }
    
    public static Job withDefaultConfigurations(List<String> inputFiles, String outputDirectory, DumpPDF dumpPDF) throws IOException { 
        // Reads the configuration bundled as a resource at the classpath root;
        // withPrePaginatedConfigurations differs only in the resource it reads.
        return fromJSON(Job.class.getResourceAsStream("/default.json"), inputFiles, outputDirectory, dumpPDF);
    }

    public static Job withPrePaginatedConfigurations(List<String> inputFiles, String outputDirectory, DumpPDF dumpPDF) throws IOException { 
        return fromJSON(Job.class.getResourceAsStream("/pre-paginated.json"), inputFiles, outputDirectory, dumpPDF);
    }
    
    public static Job withCustomConfigurations(File file, List<String> inputFiles, String outputDirectory, DumpPDF dumpPDF) throws FileNotFoundException, IOException {
        try (InputStream is = new FileInputStream(file)) {
            return Job.fromJSON(is, inputFiles, outputDirectory, dumpPDF);
        }
    }
    
    public Settings getCommonSettings(FontFaceType fontFaceType) {
        // Starts from a copy so that the font family overrides below leave commonSettings
        // unchanged; the nested margin, nombre and title objects stay shared, as clone explains.
        Settings ret = commonSettings.clone();
        
        switch (fontFaceType) {
        // For SANS_SERIF every text family becomes the sans-serif one, and for SERIF every one
        // becomes the serif one; DEFAULT keeps the three families as configured.
        case SANS_SERIF:
            ret.standardFontFamily = commonSettings.sansSerifFontFamily;
            ret.serifFontFamily = commonSettings.sansSerifFontFamily;
            ret.sansSerifFontFamily = commonSettings.sansSerifFontFamily;
            break;
        case SERIF:
            ret.standardFontFamily = commonSettings.serifFontFamily;
            ret.serifFontFamily = commonSettings.serifFontFamily;
            ret.sansSerifFontFamily = commonSettings.serifFontFamily;
            break;
        default:
            break;
        } 
        // Nombre and title always use the standard family read from commonSettings, not the one
        // overridden above; with SERIF, for example, body text uses serifFontFamily but the nombre
        // still uses standardFontFamily.
        ret.nombreFontFamily = commonSettings.standardFontFamily;
        ret.titleFontFamily = commonSettings.standardFontFamily;
        return ret;
    }
    
    /**
     * Builds the dump arguments for the given device and settings as a JSON string.
     */
    public String getDumpArguments(String printSavePath, String device, Settings settings, EPUBPublication.SpineItemRef spine, boolean isPageDirectionRtl, 
            int basePageCount, int startPageSide, String contentURL, boolean isMetadataChapter, String mainTextCFI, String dateText, 
            boolean usesEBPAJGaiji) {
        DumpArguments args = new DumpArguments();
        args.printSavePath = printSavePath;
        // device must be a key of deviceConfigurations, since each of these lookups dereferences
        // the result.
        args.printSaveWidth = deviceConfigurations.get(device).width;
        args.printSaveHeight = deviceConfigurations.get(device).height;
        args.printSaveFormat = deviceConfigurations.get(device).format;
        args.jpegCompressionFactor = deviceConfigurations.get(device).jpegCompressionFactor;
        args.jpegGrayScale = deviceConfigurations.get(device).jpegGrayScale;
        // A missing spine item is treated as the default layout here and as linear further below.
        args.spreadLayoutSpec = spine == null ? SpreadLayoutSpec.DEFAULT : spine.getSpreadLayoutSpec();
        // マージンのサイズを取得．
        // ---マージン無し設定の場合，またはpre-paginatedコンテンツをレンダリングする場合---
        if (isMarginOff || args.spreadLayoutSpec.getRenditionLayout() == SpreadLayoutSpec.RenditionLayout.PREPAGINATED) {
            // マージン無しを指定して，余白を全て0にしたカスタマイズを適用する．
            args.marginsType = 1;
            // marginsType 1 goes with the all-zero margins; in the other branch marginsType keeps
            // its default of 3 and settings.marginsCustom must be non-null.
            args.marginsCustom.marginTop = 0;
            args.marginsCustom.marginRight = 0;
            args.marginsCustom.marginBottom = 0;
            args.marginsCustom.marginLeft = 0;
        } else {
            // マージン有りの場合，設定されているマージンサイズを読み込む．
            args.marginsCustom.marginTop = settings.marginsCustom.marginTop;
            args.marginsCustom.marginRight = settings.marginsCustom.marginRight;
            args.marginsCustom.marginBottom = settings.marginsCustom.marginBottom;
            args.marginsCustom.marginLeft = settings.marginsCustom.marginLeft;
        }
        args.drawNombre = Job.drawNombre;
        args.nombreCenter = Job.nombreCenter;
        // settings.nombre and settings.title must be non-null, even when drawNombre and drawTitle
        // are off, because their fields are read unconditionally.
        args.nombreX = settings.nombre.x;
        args.nombreY = settings.nombre.y;
        args.nombreFontSize = settings.nombre.fontSize;
        args.drawTitle = Job.drawTitle;
        args.titleX = settings.title.x;
        args.titleY = settings.title.y;
        args.titleFontSize = settings.title.fontSize;
        args.isPageDirectionRtl = isPageDirectionRtl;
        args.basePageCount = basePageCount;
        args.startPageSide = startPageSide;
        args.forceFirstPageRecto = Job.forceFirstPageRecto;
        args.forceWritingMode = Job.forceWritingMode;
        args.firstPageNoNombreTitle = Job.firstPageNoNombreTitle;
        args.requiresImageList = Job.requiresImageList;
        args.requiresImageCopy = Job.requiresImageCopy;
        args.prePaginatedMaxWidth = Job.prePaginatedMaxWidth;
        args.prePaginatedMaxHeight = Job.prePaginatedMaxHeight;
        args.contentURL = contentURL;
        args.mainTextCFI = mainTextCFI;
        args.dateText = dateText;
        // linear is 0 only for a spine item that exists and is not linear; for example, a null
        // spine gives 1.
        if (spine != null && !spine.isLinear()) {
            args.linear = 0;
        } else {
            args.linear = 1;
        }
        // Metadata chapterでは選択領域と外字を使わない．
        args.selectionRegion = selectionRegion && !isMetadataChapter;
        args.selectionRegionDebug = selectionRegionDebug && !isMetadataChapter;
        args.selectionRegionJavaScripts = isMetadataChapter ? null : selectionRegionJavaScripts;
        args.usesEBPAJGaiji = usesEBPAJGaiji && !isMetadataChapter;
        // Encoded with JSONIC's default settings, without the hyphen naming style and null
        // suppression that GlobalMetadata's formatter sets.
        return JSON.encode(args);
    }
}
