/*
 * Adapts the HTMLProcessor interface onto one DumpPDF instance. Settings, loading, dumping and
 * page queries go straight through to DumpPDF, but user style sheets are held back. CSS from the
 * add methods builds up in two strings, one for pre-paginated layouts and one for reflowable ones.
 * DumpPDF only receives that CSS when applyUserStyleSheet is called with a layout. So add style
 * sheets before calling applyUserStyleSheet, and call it again whenever the layout changes.
 */
package com.talbeza.util.epub.preprocess;

import com.talbeza.util.epub.SpreadLayoutSpec;

import java.net.URI;

public class SimpleHTMLProcessor implements HTMLProcessor {
    private DumpPDF dumpPDF;
    private String  userStyleSheetForReflowable;
    private String  userStyleSheetForPrePagenated;

    public SimpleHTMLProcessor(DumpPDF dp) {
        dumpPDF                     = dp;
        // Both buffers start empty, so later additions can concatenate without null checks.
        userStyleSheetForReflowable = "";
        userStyleSheetForPrePagenated = "";
    }

    // Implements HTMLProcessor methods
    @Override public void configure(Job.Settings settings) {
        // A setting is forwarded only when it has a value. A null string, or a size of zero or
        // less, leaves DumpPDF's current value unchanged.
        if (settings.standardFontFamily != null) {
            dumpPDF.setStandardFontFamily(settings.standardFontFamily);
        }
        if (settings.sansSerifFontFamily != null) {
            dumpPDF.setSansSerifFontFamily(settings.sansSerifFontFamily);
        }
        if (settings.serifFontFamily != null) {
            dumpPDF.setSerifFontFamily(settings.serifFontFamily);
        }
        if (settings.nombreFontFamily != null) {
            dumpPDF.setNombreFontFamily(settings.nombreFontFamily);
        }
        if (settings.titleFontFamily != null) {
            dumpPDF.setTitleFontFamily(settings.titleFontFamily);
        }
        if (settings.defaultFixedFontSize > 0) {
            dumpPDF.setDefaultFixedFontSize(settings.defaultFixedFontSize);
        }
        if (settings.defaultFontSize > 0) {
            dumpPDF.setDefaultFontSize(settings.defaultFontSize);
        }
        // The minimum sizes accept zero, so only a negative value counts as unset. For example,
        // minimumFontSize 0 is forwarded, but defaultFontSize 0 is not.
        if (settings.minimumFontSize >= 0) {
            dumpPDF.setMinimumFontSize(settings.minimumFontSize);
        }
        if (settings.minimumLogicalFontSize >= 0) {
            dumpPDF.setMinimumLogicalFontSize(settings.minimumLogicalFontSize);
        }
        if (settings.textSize > 0.0) {
            dumpPDF.setTextSize(settings.textSize);
        }
    }

    @Override public void loadWithMIMEType(URI uri, String mimeType) {
        dumpPDF.loadURLWithMIMEType(uri.toString(), mimeType);
    }

    @Override public void loadScriptLibrary(String scriptLibrary) {
        dumpPDF.loadScriptLibrary(scriptLibrary);
    }

    @Override public boolean isSharableDocument() {
        return dumpPDF.isSharableDocument();
    }

    @Override public boolean dump(String pdfPath, WebFrameListener listener) {
        return dumpPDF.dump(pdfPath, listener);
    }

    @Override public boolean dumpEPUBCFITextMap(String saveFilePath, String launchingScript) {
        return dumpPDF.dumpEPUBCFITextMap(saveFilePath, launchingScript);
    }

    @Override public int getDumpedPageCount() {
        return dumpPDF.getDumpedPageCount();
    }

    @Override public int getNextPageSide() {
        return dumpPDF.getNextPageSide();
    }

    @Override public int getPageWidth(int pageIndex) {
        return dumpPDF.getPageWidth(pageIndex);
    }

    @Override public int getPageHeight(int pageIndex) {
        return dumpPDF.getPageHeight(pageIndex);
    }

    /**
     * Appends the same CSS to both layout buffers.
     */
    @Override public void addUserStyleSheet(String css) {
        addUserStyleSheetForReflowable(css);
        addUserStyleSheetForPrePagenated(css);
    }

    @Override public void addUserStyleSheetForReflowable(String css) {
        // Appends with no separator, so adding "a{}" and then "b{}" gives "a{}b{}".
        userStyleSheetForReflowable = userStyleSheetForReflowable + css;
    }

    @Override public void addUserStyleSheetForPrePagenated(String css) {
        userStyleSheetForPrePagenated = userStyleSheetForPrePagenated + css;
    }

    @Override public void applyUserStyleSheet(SpreadLayoutSpec.RenditionLayout renditionLayout) {
        // Clearing first stops repeated calls from stacking sheets. Any layout other than
        // PREPAGINATED, including null, gets the reflowable sheet.
        dumpPDF.removeAllUserStyleSheets();
        if (renditionLayout == SpreadLayoutSpec.RenditionLayout.PREPAGINATED) {
            dumpPDF.addUserStyleSheet(userStyleSheetForPrePagenated);
        } else {
            dumpPDF.addUserStyleSheet(userStyleSheetForReflowable);
        }
    }
}
