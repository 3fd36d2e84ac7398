package com.talbeza.util.epub.preprocess;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ファイルI/O操作に関するユーティリティメソッドを集めたクラスです．
 */
public class FileUtility {
    
    /**
     * Copies file.
     * @param src the source file
     * @param dst the destination file
     * @throws IOException Thrown on IO error.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // The input channel is closed in the outer finally, so it is released even when opening
        // the destination fails.
        FileChannel fcIn = new FileInputStream(src).getChannel();
        try {
            FileChannel fcOut = new FileOutputStream(dst).getChannel();
            try {
                // Copies from position 0 up to the size measured at this moment; an existing
                // destination is overwritten from its start.
                fcIn.transferTo(0, fcIn.size(), fcOut);
            } finally {
                fcOut.close();
            }
        } finally {
            fcIn.close();
        }
    }
    
    /**
     * Checks and makes directory.
     * @param directory the directory to create.
     * @return true if directory has already exists or is newly made successfully.
     */
    public static boolean createDirectory(File directory) {
        // An existing directory returns true without calling mkdirs. mkdirs also creates missing
        // parents. A regular file at this path gives false.
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * Create directory(or directories), otherwise throw exception.
     * @param directory the directory to create.
     */
    public static void createDirectoryOrThrow(File directory) {
        if (!createDirectory(directory)) {
            throw new RuntimeException("Failed to make directory: " + directory);
        }
    }
    
    /** Utility method to create temporary directory. */
    public static File createTemporaryDirectory() throws IOException {
        // createTempFile only reserves a unique name. The directory is made at that name plus
        // "ugh", so it never collides with the reserved file.
        File tempFile = File.createTempFile("epub", "");
        String tempExtractPath = tempFile.getAbsolutePath() + "ugh";
        // The reserved file is deleted before the directory is made; if deletion fails, nothing is
        // created.
        if (!tempFile.delete()) {
            throw new IOException(
                "Failed to delete temporary file or directory: " + tempFile.getAbsolutePath());
        }
        File tempDir = new File(tempExtractPath);
        if (!tempDir.mkdirs()) {
            throw new IOException("Failed to make directory: " + tempExtractPath);
        }
        return tempDir;
    }
        
    /** Utility method to delete a directory or a file recursively. */
    public static void deleteRecursively(final File file) throws IOException {
        // Children go first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        // A path that no longer exists is not an error, so deleting an absent path does nothing.
        if (file.exists() && !file.delete()) {
            throw new IOException(
                "Failed to delete temporary file or directory: " + file.getAbsolutePath());
        }
    }
    
    /**
     * Returns the path composed of {@code path} and following relative paths.
     * @param path the initial path.
     * @param relativePaths relative paths to compose.
     * @return the absolute path.
     */
    public static String getAbsolutePath(String path, String... relativePaths) {
        // Each relative path is resolved against the previous result, and the final result against
        // the working directory. For example, ("out", "a", "b.html") gives "<cwd>/out/a/b.html".
        File file = new File(path);
        for (String relativePath : relativePaths) {
            file = new File(file, relativePath);
        }
        return file.getAbsolutePath();
    }

    /**
     * Return the absolute path for the current directory.
     */
    public static String getCurrentDirectoryPath() {
        // The result keeps the trailing ".", such as "/home/u/."; it is not normalized.
        return new File(".").getAbsolutePath();
    }
    
    /**
     * Returns the lines of the file which is specified with {@code path}.
     * @param path the file path.
     */
    public static List<String> readLines(String path) throws IOException {
        List<String> result = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            // readLine strips line terminators. An empty file gives an empty list. FileReader uses
            // the platform default charset.
            for (String line; (line = reader.readLine()) != null;) {
                result.add(line);
            }
        } finally {
            reader.close();
        }
        return result;
    }

    /**
     * @param file - 読込むファイル
     * @return ファイルのbyte配列を返す．
     * @throws IOException 
     */
    public static byte[] readFileAsByteArray(File file) 
    throws IOException {
        InputStream istream = null;
        try {
            /* 読み込むファイルの内容を取得する. */
            byte[] buffer = new byte[4096];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            istream = new FileInputStream(file);
            // Only -1 ends the loop, so a read of 0 bytes just continues.
            while ((bytesRead = istream.read(buffer)) >= 0) {
                output.write(buffer, 0, bytesRead);
            }
            
            return output.toByteArray();
        } finally {
            // InputStreamをcloseする．
            if (null != istream) {
                istream.close();
            }
        }
    }
    
    /**
     * Returns all of the valid HTML file paths contained in the {@code base}.
     * @param base the root of the collection.
     * @return the created HTML file path collection.
     */
    public static Collection<String> collectHTMLPathsRecursively(File base) {
        Collection<String> htmls = new ArrayList<String>();
        // A null path means "start at base itself". Collected paths are relative to base.
        buildHTMLPathCollectionRecursively(null, htmls, base);
        return htmls;
    }
    
    /**
     * Collects relative paths of all of the HTML files in directory {@code base}
     * to {@code htmls}.
     * @param path the relative path of a HTML file or a directory contains HTML 
     * files. If null value is specified, it collects HTML files
     * contained in {@code base}.
     * @param htmls the target HTML file collection.
     * @param base the root of the collection.
     */
    private static void buildHTMLPathCollectionRecursively(
        String path, Collection<String> htmls, File base) {
        
        File file = path == null ? base : new File(base, path);

        if (file.isFile()) {
            String name = file.getName();
            // The match ignores case: "Index.XHTML" matches, "a.xml" does not.
            if (StringUtility.caseInsensitivelyEndsWith(name, ".htm") ||
                StringUtility.caseInsensitivelyEndsWith(name, ".html") ||
                StringUtility.caseInsensitivelyEndsWith(name, ".xhtml")) {
                // When base itself is a matching file, path is still null and null is what gets
                // added.
                htmls.add(path);
            }
        } else {
            String[] children = file.list();
            // list returns null for a path that is neither a readable directory nor a file; such
            // entries are skipped silently.
            if (children == null) {
                return;
            }
            for (String child : children) {
                // new File(null, child) yields just child, so top-level entries are bare names and
                // deeper ones are joined with the platform separator.
                buildHTMLPathCollectionRecursively(
                    new File(path, child).getPath(), htmls, base);
            }
        }
    }
}
