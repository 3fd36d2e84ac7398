/*
 * Finds which files a document pulls in by loading it in DumpPDF and recording the request URLs
 * the listener reports.
 */
package com.talbeza.util.epub.preprocess.filelist;

import com.talbeza.util.epub.preprocess.DefaultWebFrameListener;
import com.talbeza.util.epub.preprocess.DumpPDF;

import java.util.ArrayList;
import java.util.List;

public class ResourceEnumeratorImpl implements ResourceEnumerator {

    private final DumpPDF dumpPDF;

    private final String  baseURL;

    public ResourceEnumeratorImpl(DumpPDF dumpPDF, String basePath) {
        this.dumpPDF = dumpPDF;
        baseURL = "file://" + basePath + "/";
    }

    @Override public List<String> enumerate(final String path) {
        final List<String> enumerated = new ArrayList<String>();
        final String url = baseURL + path;
        dumpPDF.loadURL(url, new DefaultWebFrameListener() {
            @Override public void willSendRequest(String u) {
                if (u.equals(url) || !u.startsWith(baseURL)) {
                    return;
                }

                String p = u.substring(baseURL.length());
                // Keeps first-seen order and drops repeated requests.
                if (!enumerated.contains(p)) {
                    enumerated.add(p);
                }
            }
        });
        return enumerated;
    }

}
