/*
 * Lists the resources loaded by the document at a relative path.
 */
package com.talbeza.util.epub.preprocess.filelist;

import java.util.List;

public interface ResourceEnumerator {

    List<String> enumerate(String path);

}
