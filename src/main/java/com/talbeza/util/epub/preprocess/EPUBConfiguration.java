/*
 * Reads a book's configuration JSON, which lists its content files in order along with the page
 * progression direction, and turns it into a chain of per-file layout records. fromJSON decodes
 * the file and keeps the directory in path. getEPUBMetaInfoList then loads each content file's
 * JSON relative to that directory and links each record to its predecessor, so page numbers and
 * start sides carry across files.
 */
package com.talbeza.util.epub.preprocess;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

/**
 * JSON形式のEPUB設定ファイルの情報を保存するクラス。
 *
 */
public class EPUBConfiguration {

	public class Content {
        public int index;
        public String originalFilePath;
        public String type;
        public String file;
        {
            index = 0;
            originalFilePath = null;
            type = null;
            file = null;
        }
	}

    public Content[] contents;
    public String pageProgressionDirection;
    public String path;
    {
        contents = null;
        pageProgressionDirection = null;
        path = null;
    }


    /**
     *
     * @param path EPUBConfigurationJSON名を含まないファイルパス
     * @param fileName EPUBConfigurationJSONファイル名
     * @return JSONから復元したEPUBConfigurationオブジェクト
     * @throws JSONException
     * @throws IOException
     */
    public static EPUBConfiguration fromJSON(String path, String fileName) throws JSONException, IOException {
        String configPath = FileUtility.getAbsolutePath(path, fileName);
        EPUBConfiguration config;
        try (InputStream in = new FileInputStream(configPath)) {
            config = JSON.decode(in, EPUBConfiguration.class);
        }
        // path is not taken from the JSON; it is set here so that content files can be found
        // relative to it.
        config.path = path;
        return config;
    }

    public EPUBMetaInfo[] getEPUBMetaInfoList() throws JSONException, IOException {
        EPUBMetaInfo[] result = new EPUBMetaInfo[contents.length];
        for (int i = 0; i < contents.length; i++) {
            String pagePath = FileUtility.getAbsolutePath(path, contents[i].file);
            EPUBMetaInfo metaInfo = EPUBMetaInfo.fromJSON(pagePath);
            // The previous entry is already chained, so startPage accumulates: files of 4 and 6
            // pages start at 0 and 4, and a third file starts at 10.
            EPUBMetaInfo previousInfo = (i == 0 ? null : result[i - 1]);
            metaInfo.calculateStartPageAndStartPageSide(pageProgressionDirection, previousInfo);
            result[i] = metaInfo;
        }
        return result;
    }
}
