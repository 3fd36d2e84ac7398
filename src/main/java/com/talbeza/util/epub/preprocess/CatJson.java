package com.talbeza.util.epub.preprocess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

/**
 * Package multiple JSON files into a JSON file. 
 */
public class CatJson {
    private static final String JSON_EXTENSION               = ".json";
    private static final String ATTRIBUTE_NAME_CONTENTS      = "contents";
    private static final String ATTRIBUTE_NAME_FILE          = "file";
    private static final String ATTRIBUTE_NAME_RICH_NAVIGATION_PATH = "rich-navigation-path";

    // No instances of this class are necessary. 
    private CatJson() {
    }

    /**
     * Execute functions of this class from command line.
     * @param args args[0]: configuration file path, args[1]: output JSON file path
     *             args[2] (optional): "-rich-navigation" to also merge the file named by the "rich-navigation-path" attribute. 
     * @throws FileNotFoundException One of the input JSON files is not found. 
     * @throws IOException Cannot read contents of one of the input JSON files, or cannot write the output file. 
     */
    public static void main(final String[] args) throws FileNotFoundException, IOException {
        if (args.length < 2) {
            System.out.println("too few arguments.");
            printUsage();
            return;
        }
        boolean isRichNavigation = false;
        // The flag is recognized only as the third argument and only as an exact match; anything
        // else is ignored.
        if (args.length > 2 && args[2].equals("-rich-navigation")) {
            isRichNavigation = true;
        }
        cat(args[0], args[1], isRichNavigation);
    }

    /**
     * Merge JSON files specified in the specified input file and output the merged JSON to the specified output path. 
     * @param inputFilePath [IN]  the path of the configuration JSON file. 
     * @param outputFilePath [IN]  the path of the output JSON file.
     * @param isRichNavigation [IN]  If false, json files are merged according to the "contents" attribute in the input file.
     *                               If true, the file named by the "rich-navigation-path" attribute of the input file is merged as well.
     * @throws FileNotFoundException One of the input JSON files is not found. 
     * @throws IOException Cannot read contents of one of the input JSON files, or cannot write the output file. 
     */
    public static void cat(final String inputFilePath, final String outputFilePath, final boolean isRichNavigation) throws FileNotFoundException, IOException {
        Reader reader = null;
        OutputStream outputStream = null;
        try {
            Map<String, Object> outputJson = new HashMap<String, Object>();
            File inputFile = new File(inputFilePath);
            reader = new InputStreamReader(new FileInputStream(inputFile));
            String entryName = inputFile.getName();
            int i = entryName.lastIndexOf('.');
            if (i >= 0) {
                entryName = entryName.substring(0, i);
            }
            // The configuration itself is stored under its file name without the last extension.
            // For example, "rendition.json" becomes "rendition" and "a.b.json" becomes "a.b". A
            // name with no dot is used whole.
            outputJson.put(entryName, JSON.decode(reader));
            reader.close();
            reader = null;
            File inputFileDir = inputFile.getParentFile();
            
            // The configuration file is opened a second time because the first decode consumed the
            // reader and an InputStreamReader cannot be rewound.
            reader = new InputStreamReader(new FileInputStream(inputFile));
            String[] files = getFiles(reader, isRichNavigation);
            reader.close();
            reader = null;
            
            String extension;
            if (files != null) {
                for (i = 0; i < files.length; i++) {
                    // Add ".json" if the 'file' attribute value does not end with ".json". 
                    extension = JSON_EXTENSION;
                    if (files[i].endsWith(JSON_EXTENSION)) {
                        extension = "";
                    }
                    String jsonFilePath = files[i] + extension;
                    // Paths resolve against the configuration file's directory. When the input
                    // path has no parent, getParentFile() returns null and the path resolves
                    // against the working directory.
                    reader = new InputStreamReader(new FileInputStream(new File(inputFileDir, jsonFilePath)));
                    // Keys use the raw "file" value, not the path with ".json" added, so "toc" and
                    // "toc.json" become separate entries. A repeated value or a name equal to the
                    // configuration entry's key overwrites the earlier data.
                    outputJson.put(files[i], JSON.decode(reader));
                    reader.close();
                    reader = null;
                }
            }
            // The output file is opened only after every input has been read, so a missing or
            // unreadable input never creates or truncates it.
            outputStream = new FileOutputStream(outputFilePath);
            JSON.encode(outputJson, outputStream);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
        finally {
            // This closes whichever reader was open when an exception occurred. Each reader is set
            // to null after closing, so none is closed twice. Close errors are ignored so they
            // cannot hide the original exception.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Collect the paths of the JSON files listed in the configuration JSON file.
     * @param reader [IN]  It must be a reader of the configuration JSON file.
     * @param isRichNavigation [IN]  If false, json files are collected from the "contents" attribute only.
     *                               If true, the value of the "rich-navigation-path" attribute is collected as well, if present.
     * @return array of relative paths from the configuration JSON file. (Ex. "toc.json")
     * @throws IOException [IN]  reader is not readable. 
     * @throws JSONException [IN]  recorded contents of the configuration JSON file is improper. 
     */
    @SuppressWarnings("unchecked")
    private static String[] getFiles(final Reader reader, final boolean isRichNavigation) throws IOException, JSONException {
        try {
            Map<String, Object> renditionJson = JSON.decode(reader);
            // The contents are loaded here only to read the file paths, not to output these data. 
            ArrayList<Map<String, Object>> contents = (ArrayList<Map<String, Object>>)renditionJson.get(ATTRIBUTE_NAME_CONTENTS);
            ArrayList<String> files = new ArrayList<String>();
            // The root must be an object holding a "contents" list of objects. Entries without
            // "file" are skipped. An empty list yields an output holding only the configuration.
            for (int i = 0; i < contents.size(); i++) {
                Map<String, Object> content = contents.get(i);
                String file = (String)content.get(ATTRIBUTE_NAME_FILE);
                if (file != null) {
                    files.add(file);
                }
            }
            if (isRichNavigation && renditionJson.containsKey(ATTRIBUTE_NAME_RICH_NAVIGATION_PATH)) {
                // This path is added last, so it overwrites a "contents" entry with the same name.
                files.add((String)renditionJson.get(ATTRIBUTE_NAME_RICH_NAVIGATION_PATH));
            }
            return files.toArray(new String[0]);
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * Print usage of the command/&nbsp;function. 
     */
    private static void printUsage() {
        System.out.println("Usage: command inputfile outputfile");
        System.out.println("  inputfile             configuration JSON file.");
        System.out.println("  outputfile            output JSON file.");
    }
}
