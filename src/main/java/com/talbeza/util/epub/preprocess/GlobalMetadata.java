/*
 * Collects publication-wide metadata and writes it out as one JSON document. Callers append one
 * ContentsInformation per chapter output and may pass in the navigation lists, from which a table
 * of contents list is derived. loadAllChapterMetadata then reads each chapter's own JSON in the
 * same order as contents, and writeInJSON serializes every public field through JSONIC.
 */
package com.talbeza.util.epub.preprocess;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.NamingStyle;

public class GlobalMetadata {
    public static class ContentsInformation {
        public int index;
        public String type;
        public String file;
        public String originalFilePath;
        public String fallbackType;
    }

    public static class TOC {
        public int nest;
        public String label;
        public String href;
    }
    
    public static class NavigationList {
        public String heading;
        public List<NavigationItem> items;
        public String[] types;
    }

    public static class NavigationItem {
        public int nest;
        public String label;
        public String href;
        public String[] types;
        public boolean hidden;
    }

    public String richNavigationPath = null;
    public String pageProgressionDirection = "default";
    public boolean selectionRegion = false;
    public List<ContentsInformation> contents = new ArrayList<ContentsInformation>(); 
    public List<NavigationList> navLists = null;
    public List<NavigationItem> tocList = null;
    public final Map<String, Version.VersionSet> prerendererVersion = Version.versionSets;
    public final String jsonFormatVersion = "1.2.5"; // a.b.c (a:major version, b:minor version, c:revision)

    public void addContentsInformation(String type, String file, String originalFilePath, String fallbackType) {
        ContentsInformation info = new ContentsInformation();
        contents.add(info);
        // The entry is added before its index is read, so indexes are one-based and follow
        // insertion order: the first call gives 1, the third gives 3.
        info.index = contents.size();
        info.type = type;
        info.file = file;
        info.originalFilePath = originalFilePath;
        info.fallbackType = fallbackType;
    }

    public void setNavigationLists(List<NavigationList> navigationLists) {
        navLists = navigationLists;
        // navLists keeps the full lists as given, while tocList is rebuilt from them on each call.
        findAndSetTocList(navigationLists);
    }

    /**
     * Uses the items of the first list whose types include exactly "toc". If no list has that
     * type, the table of contents becomes an empty list rather than null.
     */
    private void findAndSetTocList(List<NavigationList> navigationLists) {
        for (NavigationList navList : navigationLists) {
            for (String type : navList.types) {
                if (type.contentEquals("toc")) {
                    setTocList(navList.items);
                    return;
                }
            }
        }
        setTocList(Collections.<NavigationItem> emptyList());
    }

    /**
     * Builds a new list rather than keeping navListItems, dropping entries without an href and
     * entries marked hidden; for example, items A (with href), B (no href) and C (hidden) give
     * just [A].
     */
    private void setTocList(List<NavigationItem> navListItems) {
        List<NavigationItem> toc = new ArrayList<NavigationItem>();
        for (NavigationItem item : navListItems) {
            if (item.href != null && !item.hidden) {
                toc.add(item);
            }
        }
        tocList = toc;
    }

    /**
     * Reads the chapter JSON of each entry of contents, in order, from under rootDirectory, and
     * gives each its start page and side from the one before it.
     */
    public List<ChapterMetadata> loadAllChapterMetadata(File rootDirectory) throws IOException {
        List<ChapterMetadata> result = new ArrayList<ChapterMetadata>();
        ChapterMetadata previous = null;
        for (ContentsInformation info : contents) {
            ChapterMetadata metadata = ChapterMetadata.fromJSON(new File(rootDirectory, info.file).getPath());
            // The first chapter is given a null previous chapter, and each later one derives its
            // start from the chapter just before it, so the order of contents decides every start
            // page.
            metadata.calculateStartPageAndStartPageSide(pageProgressionDirection, previous);
            result.add(metadata);
            previous = metadata;
        }
        return result;
    }

    public void writeInJSON(OutputStream os) throws IOException {
        newFormatter().format(this, os);
    }

    /**
     * Property names are written in lower hyphen style, so pageProgressionDirection becomes
     * page-progression-direction. Fields that are null, such as navLists before setNavigationLists
     * is called, are left out of the output.
     */
    private JSON newFormatter() {
        JSON formatter = new JSON();
        formatter.setPropertyStyle(NamingStyle.LOWER_HYPHEN);
        formatter.setSuppressNull(true);
        return formatter;
    }
}
