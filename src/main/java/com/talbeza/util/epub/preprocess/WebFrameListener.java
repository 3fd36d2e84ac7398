package com.talbeza.util.epub.preprocess;

/**
 * Interface for receiver of some events from DumpPDF.
 */
public interface WebFrameListener {

    /**
     * Notifies WebKit is about to load an embedded resource from WebURL.
     *
     * @param url
     *         the URL which is about to load
     */
    void willSendRequest(String url);

    /**
     * Notifies painting of an image which is retrieved from a specified URL.
     *
     * @param nodeName
     *         the name of the element that painted the image, such as img or object
     * @param url
     *         the URL of the painted image
     * @param x
     *         the X coordinates of the upper-left corner of the image in the document
     * @param y
     *         the Y coordinates of the upper-left corner of the image in the document
     * @param width
     *         the width of the image
     * @param height
     *         the height of the image
     * @param isOnTopFrame
     *         a boolean value indicating whether the image is painted in the top frame
     */
    void didPaintImage(String nodeName,
            String url,
            float x,
            float y,
            float width,
            float height,
            boolean isOnTopFrame);

}
