package com.talbeza.util.epub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ファイルシステム上のディレクトリをルートとするJSONコンテナ
 */
public class JSONFileSystemContainer extends AbstractJSONContainer {
    /** 内部でアクセスするファイルのルートディレクトリ */
    private final File mRootDir;

    /**
     * コンストラクタ
     * @param path エントリを指すベースディレクトリ
     * @throws IOException
     */
    public JSONFileSystemContainer(String path) throws IOException {
        // The directory is not checked here. A missing directory only shows up when content is
        // read.
        mRootDir = new File(path);
    }

    /**
     * コンストラクタ
     * @param path エントリを指すベースディレクトリ
     * @param name コンテナの名前
     * @throws IOException
     */
    public JSONFileSystemContainer(String path, String name) throws IOException {
        super(name);
        mRootDir = new File(path);
    }

    /*
     * (非 Javadoc)
     * @see com.talbeza.util.epub.OCFContainer#getContentSize(java.lang.String)
     */
    @Override
    public long getContentSize(String path) throws IOException {
        File f = new File(mRootDir, path);
        // A missing file gives -1, as OCFContainer specifies.
        return f.exists() ? f.length() : -1;
    }

    /*
     * (非 Javadoc)
     * @see com.talbeza.util.epub.OCFContainer#openContent(java.lang.String)
     */
    @Override
    public InputStream openContent(String path) throws IOException {
        File f = new File(mRootDir, path);
        // path is taken relative to mRootDir. A missing file throws FileNotFoundException, and the
        // caller must close the stream.
        return new FileInputStream(f);
    }

    /*
     * (非 Javadoc)
     * @see com.talbeza.util.epub.OCFContainer#close()
     */
    @Override
    public void close() {
    }

}
