package com.talbeza.util.epub.preprocess;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * フォント操作に関するユーティリティメソッドを集めたクラスです．
 *
 */
public class FontUtility {
    
    /**
     * {@link #createFont(InputStream, int, float)}のカプセル化メソッドです．
     * 引数の意味については{@link #createFont(InputStream, int, float)}に従います．
     * @param fontPath the font file path.
     * @param style the style.
     * @param size the size in points.
     */
    public static Font createFont(String fontPath, int style, float size)
        throws FontFormatException, IOException {
        try (InputStream is = new FileInputStream(fontPath)) {
            return createFont(is, style, size);
        }
    }
    
    /**
     * {@link #createFont(InputStream, int, float)}のカプセル化メソッドです．
     * 引数の意味については{@link #createFont(InputStream, int, float)}に従います．
     * @param fontFile the font file.
     * @param style the style.
     * @param size the size in points.
     */
    public static Font createFont(File fontFile, int style, float size) 
        throws FontFormatException, IOException {
        try (InputStream is = new FileInputStream(fontFile)) {
            return createFont(is, style, size);
        }
    }
        
    /**
     * Creates a TrueType font from {@code inputStream} and derives it with
     * {@code style} and {@code size}.
     * @param inputStream a input stream associated with the font.
     * @param style the style.
     * @param size the size in points.
     */
    public static Font createFont(InputStream inputStream, int style, float size)
        throws FontFormatException, IOException {
        // Only TrueType data is accepted.
        Font font = Font.createFont(Font.TRUETYPE_FONT, inputStream);
        // The style and size calls are two deriveFont overloads chosen by argument type. An int
        // passed as size would select the style overload instead.
        font = font.deriveFont(style);
        return font.deriveFont(size);
    }

    /**
     * Create the font instance from the encrypted font file.
     * @param dumpPDF the parent {@link DumpPDF} instance.
     * @param familyName the font family name.
     * @param style the style.
     * @param size the size in points.
     * @return the font, or null if decryption failed.
     */
    public static Font createEncryptedFont(DumpPDF dumpPDF, String familyName,
        int style, float size) throws IOException, FontFormatException {
        // The encrypted file is located by family name through dumpPDF.
        String encryptedFontFilePath = dumpPDF.getEncryptedFontFilePath(familyName);
        byte[] encryptedFontBytes = FileUtility.readFileAsByteArray(
            new File(encryptedFontFilePath));
        // The output buffer is the same length as the input, and the whole range 0..length is
        // decrypted.
        byte[] decryptedFontBytes = new byte[encryptedFontBytes.length];
        if (!dumpPDF.decrypt(encryptedFontBytes, decryptedFontBytes, 0, encryptedFontBytes.length)) {
            // A failed decryption yields null instead of an exception, so callers must check for
            // null.
            return null;
        }
        return createFont(new ByteArrayInputStream(decryptedFontBytes), style, size);
    }
}
