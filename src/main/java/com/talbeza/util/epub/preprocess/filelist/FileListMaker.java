/*
 * Turns an EPUB file into a JSON list of the files each publication uses. epubFileToFileListJSON
 * unzips the EPUB into a temporary directory and sets up a DumpPDF with default font families. It
 * writes the JSON while the unpacked files still exist, then destroys the DumpPDF. makeContainer
 * walks every root file, each spine item and each item's fallback chain. It asks the
 * ResourceEnumerator which resources each document loads and builds the JsonContainer tree that
 * JSONIC serializes.
 */
package com.talbeza.util.epub.preprocess.filelist;

import com.talbeza.util.epub.EPUBPublication;
import com.talbeza.util.epub.ManifestItem;
import com.talbeza.util.epub.OCFContainer;
import com.talbeza.util.epub.preprocess.DumpPDF;
import com.talbeza.util.epub.preprocess.FontFaceType;
import com.talbeza.util.epub.preprocess.Job;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.arnx.jsonic.JSON;

public final class FileListMaker {

    private static final String CONTAINER_PATH = "META-INF/container.xml";

    public static void epubFileToFileListJSON(final File epubFile, final File jsonFile) throws IOException {
        final DumpPDF dumpPDF = new DumpPDF();
        // The job is only used here to read the default font settings.
        Job j = Job.withDefaultConfigurations(Collections.emptyList(), jsonFile.getParent(), dumpPDF);
        Job.Settings s = j.getCommonSettings(FontFaceType.DEFAULT);
        dumpPDF.setStandardFontFamily(s.standardFontFamily);
        dumpPDF.setSansSerifFontFamily(s.sansSerifFontFamily);
        dumpPDF.setSerifFontFamily(s.serifFontFamily);
        try {
            new OCFFileSystemContainerLoader(epubFile.getPath()).load(new OCFContainerProcessor() {
                @Override public void process(OCFContainer container, String basePath) throws IOException {
                    ResourceEnumerator re = new ResourceEnumeratorImpl(dumpPDF, basePath);
                    // The JSON must be written inside process, because the loader deletes the
                    // unpacked directory as soon as process returns.
                    try (FileOutputStream out = new FileOutputStream(jsonFile)) {
                        new JSON().format(new FileListMaker(re).makeContainer(container), out);
                    }
                }
            });
        } finally {
            // Runs even when loading or writing fails, so the DumpPDF is released either way.
            dumpPDF.destroy();
        }
    }

    private final ResourceEnumerator enumerator;

    public FileListMaker(ResourceEnumerator enumerator) {
        this.enumerator = enumerator;
    }

    private JsonContainer makeContainer(OCFContainer container) {
        List<JsonRootFile> rootfiles = new ArrayList<JsonRootFile>();
        EPUBPublication defaultPublication = container.getEPUBPublication();
        boolean isDefaultAdded = false;
        // Publications listed by id come first, in listed order. isDefaultAdded compares by
        // reference to record whether the default publication is already among them.
        for (String id : container.getIDList()) {
            EPUBPublication pub = container.getEPUBPublication(id);
            rootfiles.add(makeRootFile(id, pub));
            if (pub == defaultPublication) {
                isDefaultAdded = true;
            }
        }
        // A default publication that has no id entry is put at the front with a null id.
        if (!isDefaultAdded && defaultPublication != null) {
            rootfiles.add(0, makeRootFile(null, defaultPublication));
        }
        return new JsonContainer(CONTAINER_PATH, rootfiles);
    }

    private JsonRootFile makeRootFile(String id, EPUBPublication pub) {
        return new JsonRootFile(id, pub.getPath(), makeSpine(pub));
    }

    private List<JsonItem> makeSpine(EPUBPublication pub) {
        List<JsonItem> items = new ArrayList<JsonItem>();
        for (EPUBPublication.SpineItemRef ref : pub.getSpineList()) {
            items.add(makeItem(ref));
        }
        return items;
    }

    private JsonItem makeItem(EPUBPublication.SpineItemRef ref) {
        if (ref.hasCircularFallbackChain()) {
            System.err.println("circular reference in fallback chain started from: " + ref.getHref());
        }
        JsonItem item = null;
        ManifestItem[] chain = ref.getFallbackChain();
        // Builds the chain from the end backwards so each item links to the next as its fallback.
        // For the chain [A, B, C], C is made first with no fallback, then B points to C, and A
        // pointing to B is returned. An empty chain returns null.
        for (int i = chain.length - 1; 0 <= i; i--) {
            String path = chain[i].getPath();
            item = new JsonItem(path, makeDescendants(path), item);
        }
        return item;
    }

    private List<JsonDescendant> makeDescendants(String path) {
        List<JsonDescendant> descendants = new ArrayList<JsonDescendant>();
        for (String p : enumerator.enumerate(path)) {
            descendants.add(new JsonDescendant(p));
        }
        return descendants;
    }

}
