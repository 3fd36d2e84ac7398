package com.talbeza.util.epub.preprocess;

import java.util.Locale;

public class StringUtility {

    /**
     * Test whether or not the string suffix is a substring of the string string at its end.
     *
     * @param string
     *         the string to test
     * @param suffix
     *         the suffix
     * @return <code>true</code> if and only if the string suffix is a substring of the
     * string string at its end
     * @throws java.lang.NullPointerException
     *         if <code>string</code> or <code>suffix</code> is <code>null</code>.
     */
    public static boolean caseInsensitivelyEndsWith(String string, String suffix) {
        // Lowercasing both sides with Locale.US keeps the result independent of the default
        // locale. For example, a Turkish locale maps "I" to a dotless i.
        return string.toLowerCase(Locale.US).endsWith(suffix.toLowerCase(Locale.US));
    }

}
