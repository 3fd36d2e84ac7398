/*
 * Walks the archive's entries in order, creating a directory for each directory entry and copying
 * each file entry's bytes to the matching path under the destination. The archive is closed even
 * when a copy throws.
 */
package com.talbeza.util.epub.preprocess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Extracts a ZIP file, such as an .epub, into an existing directory.
 */
public class Unzip {

    /**
     * Every entry is written at its relative path under destDirPath, with its parent directories.
     */
    public static void execute(String zipPath, String destDirPath) throws IOException {
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            for (Enumeration<ZipEntry> e = zipFile.getEntries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                // The entry name, slashes included, is resolved against the destination, so
                // "OEBPS/c1.xhtml" lands in destDirPath/OEBPS/c1.xhtml.
                File file = new File(destDirPath, entry.getName());
                if (entry.isDirectory()) {
                    FileUtility.createDirectoryOrThrow(file);
                    continue;
                }
                // Parents are created here as well because a file entry can arrive without, or
                // before, its directory entry.
                FileUtility.createDirectoryOrThrow(file.getParentFile());
                InputStream in = zipFile.getInputStream(entry);
                OutputStream out = new FileOutputStream(file);
                try {
                    in.transferTo(out);
                } finally {
                    out.close();
                    in.close();
                }
            }
        } finally {
            zipFile.close();
        }
    }
}
