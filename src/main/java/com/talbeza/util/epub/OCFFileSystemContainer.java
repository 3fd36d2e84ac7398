/*
 * Serves content from an EPUB unpacked into a directory. Each open name is resolved against the
 * root directory and checked through canonical paths to stay inside it, then sized or opened as a
 * plain file. close holds nothing to release.
 */
package com.talbeza.util.epub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * ファイルシステムに展開されたEPUBを表すクラスです。
 *
 */
public class OCFFileSystemContainer extends AbstractOCFContainer
{
    /**
     * The root is not checked for existence at construction; a missing root shows up later as
     * missing files.
     */
    private final File mRootDir;

    /**
     * コンストラクタです。
     * @param fullpath フルパスで指定するコンテナのルートディレクトリ
     * @throws IOException 指定されたコンテナを開けなかった場合
     */
    public OCFFileSystemContainer(String fullpath) throws IOException
    {
        mRootDir = new File(fullpath);
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a name whose real location leaves the
     * root throws FileNotFoundException. The trailing separator keeps root "/book" from accepting
     * "/bookshelf/x", while the root itself is allowed.
     */
    private File resolveChild(String openName) throws IOException
    {
        File child = new File(mRootDir, openName);
        String rootPath  = mRootDir.getCanonicalPath();
        String childPath = child.getCanonicalPath();
        String prefix = rootPath.endsWith(File.separator)
                        ? rootPath : rootPath + File.separator;
        if (!childPath.equals(rootPath) && !childPath.startsWith(prefix))
        {
            throw new FileNotFoundException(openName);
        }
        return child;
    }

    /*
     * (非 Javadoc)
     * @see com.talbeza.util.epub.OCFContainer#getContentSize(java.lang.String)
     */
    @Override
    public long getContentSize(String openName) throws IOException
    {
        File child  = resolveChild(openName);
        // Returns -1 for a missing file. A name outside the root throws instead of returning -1.
        return child.exists() ? child.length() : -1;
    }

    /*
     * (非 Javadoc)
     * @see com.talbeza.util.epub.OCFContainer#openContent(java.lang.String)
     */
    @Override
    public InputStream openContent(String openName) throws IOException
    {
        File child  = resolveChild(openName);
        // FileInputStream throws FileNotFoundException when the file is missing. The caller owns
        // the stream and must close it.
        return new FileInputStream(child);
    }

    /*
     * (非 Javadoc)
     * @see com.talbeza.util.epub.OCFContainer#close()
     */
    @Override
    public void close()
    {
        // 何もしません。
    }
}
