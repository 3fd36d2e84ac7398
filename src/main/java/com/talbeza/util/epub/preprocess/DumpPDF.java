/*
 * Wraps a native renderer reached through JNI. load() must run before any native method is called,
 * and each instance owns a native handle kept in native_. The constructor asks native code to
 * create that handle; the setters configure fonts, scripts and styles; the load and dump methods
 * drive page loading and output; destroy() releases the handle. Every instance method is
 * synchronized, so calls on one object run one at a time.
 */
package com.talbeza.util.epub.preprocess;

public class DumpPDF {

    public static void load() {
        // Loads the shared library named dumppdf from java.library.path, mapped to the platform's
        // file name; an UnsatisfiedLinkError is thrown if it cannot be found.
        System.loadLibrary("dumppdf");
    }

    public static native void setUp();

    public static native void tearDown();

    private synchronized native void initializeNative();

    private synchronized native void finalizeNative();

    /**
     * The handle is set to 0 first, so the assertion, when assertions are enabled, confirms that
     * initializeNative stored a non-zero handle.
     */
    public DumpPDF() {
        native_ = 0;
        initializeNative();
        assert native_ != 0;
    }

    /**
     * The precondition, checked only by assertion, is that the handle is live; finalizeNative is
     * expected to reset native_ to 0.
     */
    public synchronized void destroy() {
        assert native_ != 0;
        finalizeNative();
        assert native_ == 0;
    }

    /**
     * Releases the handle during garbage collection only if destroy() has not already done so, so
     * an explicit destroy followed by collection does not release it twice.
     */
    @Override
    protected synchronized void finalize() {
        if (native_ != 0) {
            destroy();
        }
        assert native_ == 0;
    }

    public synchronized native void setStandardFontFamily(String family);

    public synchronized native void setFixedFontFamily(String family);

    public synchronized native void setSerifFontFamily(String family);

    public synchronized native void setSansSerifFontFamily(String family);

    public synchronized native void setCursiveFontFamily(String family);

    public synchronized native void setFantasyFontFamily(String family);

    public synchronized native void setNombreFontFamily(String family);

    public synchronized native void setTitleFontFamily(String family);

    public synchronized native void setDefaultFontSize(int size);

    public synchronized native void setTextSize(double size);

    public synchronized native void setDefaultFixedFontSize(int size);

    public synchronized native void setMinimumFontSize(int size);

    public synchronized native void setMinimumLogicalFontSize(int size);

    public synchronized native void setDefaultTextEncodingName(String name);

    public synchronized native void setJavaScriptEnabled(boolean enabled);

    public synchronized native void setShouldPrintBackgrounds(boolean enabled);

    public synchronized native void loadURLWithMIMEType(String url, String mimeType);

    public synchronized native void loadURL(String url, WebFrameListener listener);

    public synchronized native void loadScriptLibrary(String scriptLibrary);

    public synchronized native boolean dump(String dumpFileName);

    public synchronized native boolean dump(String dumpFileName, WebFrameListener listener);

    public synchronized native boolean dumpEPUBCFITextMap(String fileName, String launchingScript);

    public synchronized native boolean isSharableDocument();

    public synchronized native String getEncryptedFontFilePath(String url);

    public synchronized native boolean decrypt(byte[] src, byte[] dst, int returnSize, int keyLength);

    public synchronized native int getDumpedPageCount();

    public synchronized native int getNextPageSide();

    public synchronized native int getPageWidth(int pageIndex);

    public synchronized native int getPageHeight(int pageIndex);

    public synchronized native void addUserScript(String userScript);

    public synchronized native void addUserStyleSheet(String userStyleSheet);

    public synchronized native void removeAllUserStyleSheets();

    public synchronized native void setShouldExpandRenderViewHeight(boolean isExpand);

    public synchronized native void setIgnoresBrokenImage(boolean enabled);

    private long native_ = 0;
}
