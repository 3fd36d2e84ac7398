/*
 * Null check used by the JSON model constructors to reject required fields.
 */
package com.talbeza.util.epub.preprocess.filelist;

final class Assertion {
    public static void throwIfNull(Object object
    ) {
        if (object == null) {
            throw new NullPointerException();
        }
    }
}
