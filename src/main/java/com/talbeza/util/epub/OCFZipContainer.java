/*
 * Serves content from a ZIP-packaged EPUB through Apache Ant's ZipFile, with entry names decoded
 * as UTF-8. Sizes and streams both come from looking up an entry by its exact name, and close
 * releases the archive.
 */
package com.talbeza.util.epub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * ZIP形式で圧縮されたEPUBを表すクラスです。
 *
 */
public class OCFZipContainer extends AbstractOCFContainer
{
    /**
     * Kept open for the container's lifetime; streams from openContent rely on it until close.
     */
    private ZipFile mZipFile;

    /**
     * コンストラクタです。
     * @param file 管理対象のEPUBファイルを表すインスタンス
     * @throws IOException OCFコンテナを開けなかった場合
     */
    public OCFZipContainer(File file) throws IOException
    {
        // The second argument is the encoding used to decode entry names, so non-ASCII open names
        // match as UTF-8.
        mZipFile = new ZipFile(file, "UTF-8");
    }

    /*
     * (非 Javadoc)
     * @see com.talbeza.util.epub.OCFContainer#getContentSize(java.lang.String)
     */
    @Override
    public long getContentSize(String openName) throws IOException
    {
        ZipEntry entry = mZipFile.getEntry(openName);
        if (entry == null)
        {
            return -1;
        }
        // ZipEntry.getSize also yields -1 when the size is unknown, so -1 covers both a missing
        // entry and an unknown size.
        return entry.getSize();
    }

    /*
     * (非 Javadoc)
     * @see com.talbeza.util.epub.OCFContainer#openContent(java.lang.String)
     */
    @Override
    public InputStream openContent(String openName) throws IOException
    {
        ZipEntry entry = mZipFile.getEntry(openName);
        // The caller owns the returned stream and must close it.
        return mZipFile.getInputStream(entry);
    }

    /*
     * (非 Javadoc)
     * @see com.talbeza.util.epub.OCFContainer#close()
     */
    @Override
    public void close() throws IOException
    {
        // Releases the archive; streams opened from it are not usable afterwards.
        mZipFile.close();
    }
}
