package com.talbeza.util.epub.preprocess;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/**
 * This class provides information about versions, including {@link #JSON_FORMAT_VERSION} and
 * {@link #versionSets}.
 */
public final class Version {

    public static final String JSON_FORMAT_VERSION = "1.2.6";

    /**
     * Maps module names to {@link VersionSet} objects.
     *
     * Each module name is a case-sensitive non-<code>null</code> non-empty string stripped from
     * its heading and tailing whitespace characters.
     */
    public static final Map<String, VersionSet> versionSets;

    static {
        // Runs once when the class loads. If the resource is missing the map is empty, and lookups
        // return null.
        Map<String, VersionSet> m = readVersionSetsFromResource(Version.VERSION_RESOURCE_NAME);
        versionSets = Collections.unmodifiableMap(m);
    }

    /**
     * This class stores the version information of a module.
     */
    public static final class VersionSet {

        /**
         * The revision number (a non-negative integer).
         */
        public final int revision;

        /**
         * The commit ID (a non-<code>null</code> string).
         */
        public final String commitID;

        /**
         * Rejects a negative revision or a null commit ID, so every stored set meets the field
         * contracts.
         */
        public VersionSet(int revision, String commitID) {
            if (revision < 0) {
                throw new IllegalArgumentException();
            }
            if (commitID == null) {
                throw new NullPointerException();
            }
            this.revision = revision;
            this.commitID = commitID;
        }

    }

    private static final String VERSION_RESOURCE_NAME = "version.txt";

    private static Map<String, VersionSet> readVersionSetsFromResource(String resourceName) {
        Class<?> cx = Version.class;
        // The name is relative, so the resource is looked up in this class's package.
        InputStream is = cx.getResourceAsStream(resourceName);
        if (is == null) {
            return new HashMap<>();
        }
        is = new BufferedInputStream(is);
        Scanner scanner = new Scanner(is, "UTF-8");
        try {
            return scanAllLines(scanner);
        } finally {
            // Closing the scanner also closes the wrapped resource stream.
            scanner.close();
        }
    }

    /**
     * Tries one match per line and skips lines that do not match. A repeated module name replaces
     * the earlier entry. A revision too large for an int makes parseInt throw, which fails class
     * initialisation.
     */
    private static Map<String, VersionSet> scanAllLines(Scanner scanner) {
        // Each line: module name, "r" followed by the revision number, and the hexadecimal commit ID
        Pattern p = Pattern.compile(
                "^\\s*(\\S+)\\s+r(\\d+)\\s+(\\p{XDigit}+)",
                Pattern.MULTILINE
        );
        HashMap<String, VersionSet> m = new HashMap<String, VersionSet>();
        for (; ; ) {
            // findInLine searches only the current line. For example, "core r42 a1b2c3 extra"
            // gives module "core", revision 42 and commit "a1b2c3"; the trailing text is ignored.
            if (scanner.findInLine(p) != null) {
                MatchResult mr = scanner.match();
                String moduleName = mr.group(1);
                int revision = Integer.parseInt(mr.group(2));
                String commitID = mr.group(3);
                m.put(moduleName, new VersionSet(revision, commitID));
            }
            if (!scanner.hasNextLine()) {
                break;
            }
            // Skips the rest of the current line, so at most one entry is read per line.
            scanner.nextLine();
        }
        return m;
    }
}
