/*
 * Scrambles images by cutting them into a grid of blocks and redrawing the blocks in a new order
 * picked by a pattern number from 1 to 4, which comes from the sum of the character code points in
 * the file's path. Before cutting, each side is padded up to a multiple of 8. The pixels left over
 * after the whole blocks form a rest row and a rest column, which are moved to a pattern-chosen
 * row and column of the output. The entry point handles a single file, a directory tree of jpeg,
 * jpg and bmp files, or, when configuration.json is present, the page bitmaps listed by
 * prerenderer JSON files. Each output page gets a sidecar JSON, named after its parent directory,
 * that is copied beside it and given the padding sizes. Per-image values live in instance fields
 * written by setupInternalParamater and read by the position helpers and addDummyInfoToJson, so
 * one image must be fully processed before the next one starts.
 */
package com.talbeza.util.scramble;

import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

public class ImageScramble {
  private static final String LOGTAG = "ImageScramble:";
  /**
   * Both width and height must exceed this, so an image with a side of exactly 128 pixels is
   * rejected.
   */
  private static final int TARGET_IMAGE_MIN_SIZE = 128;
  private static final int BLOCK_HEIGHT_DEFAULT = 64;
  private static final int BLOCK_WIDTH_DEFAULT = 64;
  /**
   * Multipliers for the normal-block formula in scramble; changing any of them changes which
   * source block lands where, for every pattern.
   */
  private static final int NORMAL_BLOCK_PATTERN_XPARAM = 0x1d;
  private static final int NORMAL_BLOCK_Y_XCOORDINATE = 0x1f;
  private static final int NORMAL_BLOCK_PATTERN_YPARAM = 0x25;
  private static final int NORMAL_BLOCK_X_YCOORDINATE = 0x29;
  /**
   * When the computed rest row or column would fall on the far edge, it is placed this many blocks
   * before the end instead, taken modulo the block count.
   */
  private static final int REST_BLOCK_CENTER_POSITION_ON_EDGE = 4;
  /**
   * Multipliers for placing the rest strips and for ordering the pieces inside them, read by
   * setupInternalParamater and the calc*Rest helpers.
   */
  private static final int REST_BLOCK_CENTER_XPARAM = 0x2b;
  private static final int REST_BLOCK_CENTER_YPARAM = 0x2f;
  private static final int REST_BLOCK_PATTERN_YCOORDINATE_XREST = 0x35;
  private static final int REST_BLOCK_Y_YCOORDINATE_XREST = 0x3b;
  private static final int REST_BLOCK_PATTERN_XCOORDINATE_XREST = 0x3d;
  private static final int REST_BLOCK_PATTERN_XCOORDINATE_YREST = 0x43;
  private static final int REST_BLOCK_X_XCOORDINATE_YREST = 0x47;
  private static final int REST_BLOCK_PATTERN_YCOORDINATE_YREST = 0x49;
  private int blockWidth = BLOCK_WIDTH_DEFAULT;
  private int blockHeight = BLOCK_HEIGHT_DEFAULT;
  /**
   * Set only through setPattern, so it is 1 to 4 for P1 to P4, or 5 for NONE.
   */
  private int patternNo;
  private int outHeight;
  private int outWidth;
  /**
   * Count of whole blocks across and down the padded image.
   */
  private int blockNumberHorizontal;
  private int blockNumberVertical;
  /**
   * Pixels left over after the whole blocks; 0 when the padded size is an exact multiple of the
   * block size.
   */
  private int restWidth;
  private int restHeight;
  /**
   * Block index of the column and row in front of which the rest strips are placed in the output.
   */
  private int restCenterPosX;
  private int restCenterPosY;
  /**
   * Padding added to reach a multiple of 8, later written to the sidecar JSON.
   */
  private int dummyWidth;
  private int dummyHeight;

  public ImageScramble() {
    // Gives a valid pattern before any file name is seen; updatePattern replaces it for each file.
    setPattern(Pattern.P1);
  }
  /**
   * Must run before any calc* helper, because they read the values it sets. Example with 64-pixel
   * blocks and a 1001 by 700 image: 1001 % 8 = 1 gives dummyWidth 7 and outWidth 1008, so 15
   * blocks across and restWidth 48; 700 % 8 = 4 gives dummyHeight 4 and outHeight 704, so 11
   * blocks down and restHeight 0.
   */
  private void setupInternalParamater(BufferedImage in) {
    dummyWidth = in.getWidth() % 8 == 0 ? 0 : (8 - (in.getWidth() % 8));
    dummyHeight = in.getHeight() % 8 == 0 ? 0 : (8 - (in.getHeight() % 8));
    outWidth = in.getWidth() + dummyWidth;
    outHeight = in.getHeight() + dummyHeight;
    blockNumberHorizontal = outWidth / blockWidth;
    blockNumberVertical = outHeight / blockHeight;
    restWidth = outWidth % blockWidth;
    restHeight = outHeight % blockHeight;
    // The first value lies in 1..blockNumberHorizontal. The next two lines move it off the edges,
    // so with at least 2 blocks it ends in 1..blockNumberHorizontal-1. Example with 15 blocks and
    // patternNo 1: 43 % 15 = 13, so 15 - 13 = 2.
    restCenterPosX = blockNumberHorizontal - (REST_BLOCK_CENTER_XPARAM * patternNo) % blockNumberHorizontal;
    // Only a result equal to the block count takes this branch; with 2 blocks, floorMod(2 - 4, 2)
    // is 0, which the next line turns into 1.
    restCenterPosX = restCenterPosX % blockNumberHorizontal == 0 ? Math.floorMod(blockNumberHorizontal - REST_BLOCK_CENTER_POSITION_ON_EDGE, blockNumberHorizontal) : restCenterPosX;
    restCenterPosX = restCenterPosX ==0 ? blockNumberHorizontal - 1 : restCenterPosX;
    // Same steps for rows. With 11 rows and patternNo 1: 47 % 11 = 3, so 11 - 3 = 8.
    restCenterPosY = blockNumberVertical - (REST_BLOCK_CENTER_YPARAM * patternNo) % blockNumberVertical;
    restCenterPosY = restCenterPosY % blockNumberVertical == 0 ? Math.floorMod(blockNumberVertical - REST_BLOCK_CENTER_POSITION_ON_EDGE, blockNumberVertical) : restCenterPosY;
    restCenterPosY = restCenterPosY ==0 ? blockNumberVertical - 1 : restCenterPosY;
  }

  /**
   * Builds the output from four groups of copies out of inCopy: the cell where the rest row and
   * rest column cross, then the rest row piece by piece across the columns, then the rest column
   * piece by piece down the rows, and last every whole block. Returns a new image of the padded
   * size and only reads in.
   */
  private BufferedImage scramble(BufferedImage in) {
    setupInternalParamater(in);
    ColorModel cm = in.getColorModel();
    BufferedImage out;
    BufferedImage inCopy;
    // Gray with alpha falls through to the alpha branch and becomes ABGR; every other image
    // without alpha becomes 3-byte BGR.
    if (cm.getColorSpace().getType() == ColorSpace.TYPE_GRAY
        && !cm.hasAlpha()) {
      // アルファなしのグレースケールは8bitグレースケールとして扱う
      out = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_BYTE_GRAY);
      inCopy = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_BYTE_GRAY);
    } else if (cm.hasAlpha()) {
      out = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_4BYTE_ABGR);
      inCopy = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_4BYTE_ABGR);
    } else {
      out = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_3BYTE_BGR);
      inCopy = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_3BYTE_BGR);
    }
    // The input is drawn at the top left of a buffer with the padded size and the output's pixel
    // type, so source rectangles that reach into the padding read the new image's initial zero
    // pixels.
    Graphics2D g2d2 = inCopy.createGraphics();
    g2d2.drawImage(in, 0, 0, null);
    g2d2.dispose();
    Graphics2D g2d = out.createGraphics();
    
    // The columns before restCenterPosX are whole blocks starting at 0, so the rest column begins
    // at restCenterPosX * blockWidth; the same holds for rows.
    int restStartX = restCenterPosX * blockWidth;
    int restStartY = restCenterPosY * blockHeight;
    int restEndX = restStartX + restWidth;
    int restEndY = restStartY + restHeight;
    
    // The crossing cell is copied to the same place in the output.
    g2d.drawImage(inCopy, restStartX, restStartY, restEndX, restEndY,
        restStartX, restStartY, restEndX, restEndY, null);
    
    // Fills the rest row: its piece in column x is a strip restHeight tall and blockWidth wide,
    // taken from the top of block row sourceY in column sourceX of the input.
    for (int x = 0; x < blockNumberHorizontal; x++) {
      int sourceX = calcXCoordinateXRest(x);
      // The input row is chosen per source column, so the strips sit at different rows in the
      // input but all line up at restCenterPosY in the output.
      int sourceY = calcYCoordinateXRest(sourceX);
      int sourceXPos = calcXPositionWithRest(sourceX);
      int sourceYPos = sourceY * blockHeight;
      int destXPos = calcXPositionWithRest(x);
      int destYPos = restCenterPosY * blockHeight;
      g2d.drawImage(inCopy, sourceXPos, sourceYPos, sourceXPos + blockWidth, sourceYPos + restHeight,
          destXPos, destYPos, destXPos + blockWidth, destYPos + restHeight, null);
    }
    
    // Fills the rest column the same way with rows and columns swapped: its piece in row y is a
    // strip restWidth wide, taken from the left of block column sourceX in block row sourceY.
    for (int y = 0; y < blockNumberVertical; y++) {
      int sourceY = calcYCoordinateYRest(y);
      int sourceX = calcXCoordinateYRest(sourceY);
      int sourceXPos = sourceX * blockWidth;
      int sourceYPos = calcYPositionWithRest(sourceY);

      int destXPos = restCenterPosX * blockWidth;
      int destYPos = calcYPositionWithRest(y);
      
      g2d.drawImage(inCopy, sourceXPos, sourceYPos, sourceXPos + restWidth, sourceYPos + blockHeight,
          destXPos, destYPos, destXPos + restWidth, destYPos + blockHeight, null);
    }
    
    for (int x = 0; x < blockNumberHorizontal; x++) {
      for (int y = 0; y < blockNumberVertical; y++) {
        // Each destination block gets a different source block, because from sourceX and sourceY
        // the second formula gives back y and the first then gives back x. Example with 15 by 11
        // blocks, patternNo 1, x 0 and y 0: 29 % 15 = 14, then (37 + 41 * 14) % 11 = 611 % 11 = 6,
        // so block (0, 0) comes from (14, 6).
        int sourceX = (x + patternNo * NORMAL_BLOCK_PATTERN_XPARAM + y * NORMAL_BLOCK_Y_XCOORDINATE) % blockNumberHorizontal;
        int sourceY = (y + patternNo * NORMAL_BLOCK_PATTERN_YPARAM + sourceX * NORMAL_BLOCK_X_YCOORDINATE ) % blockNumberVertical;
        
        // In the input, a block that lies at or past the column or row picked for its line's strip
        // sits after that strip, so it is shifted by the rest size. These are the same helpers the
        // two strip loops used.
        int restOffsetX = sourceX >= calcXCoordinateYRest(sourceY) ? restWidth : 0;
        int restOffsetY = sourceY >= calcYCoordinateXRest(sourceX) ? restHeight : 0;
        int sourceXPos = sourceX * blockWidth + restOffsetX;
        int sourceYPos = sourceY * blockHeight + restOffsetY;
        
        // In the output the rest strips sit at restCenterPosX and restCenterPosY, the same rule as
        // calcPositionWithRest.
        restOffsetX = x < restCenterPosX ? 0: restWidth;
        restOffsetY = y < restCenterPosY ? 0: restHeight;
        int destXPos = x * blockWidth + restOffsetX;
        int destYPos = y * blockHeight + restOffsetY;
        
        g2d.drawImage(inCopy, sourceXPos, sourceYPos, sourceXPos + blockWidth, sourceYPos + blockHeight,
            destXPos, destYPos, destXPos + blockWidth, destYPos + blockHeight, null);
      }
    }
    g2d.dispose();
    return out;
  }
  
  /**
   * Turns a block index into a pixel offset, with blocks at or after restCenterPos pushed past the
   * rest strip. Example with 64-pixel blocks, restSize 48 and restCenterPos 2: index 1 gives 64
   * and index 2 gives 176.
   */
  private int calcPositionWithRest(int coordinate, int restCenterPos, int restSize, int blockSize ) {
    return coordinate * blockSize + (coordinate >= restCenterPos ? restSize : 0);
  }
  
  private int calcXPositionWithRest(int coordinate) {
    return calcPositionWithRest(coordinate, restCenterPosX, restWidth, blockWidth);
  }
  
  private int calcYPositionWithRest(int coordinate) {
    return calcPositionWithRest(coordinate, restCenterPosY, restHeight, blockHeight);
  }

  /**
   * Rotates columns by 61 * patternNo; with 15 columns and patternNo 1 this is a shift of 1, so
   * column 14 takes column 0.
   */
  private int calcXCoordinateXRest(int x) {
    return (x + REST_BLOCK_PATTERN_XCOORDINATE_XREST * patternNo) % blockNumberHorizontal;
  }

  /**
   * For a column, picks the block row whose top holds that column's rest-row strip in the input.
   * For odd patterns, columns left of restCenterPosX use rows 0 to restCenterPosY - 1 and the
   * other columns use rows from restCenterPosY down; even patterns swap the two. Example with 11
   * rows, restCenterPosY 8, restCenterPosX 2, patternNo 1 and x 2: the lower range applies, so (2
   * + 53 + 472) % 3 + 8 = 10.
   */
  private int calcYCoordinateXRest(int x) {
    boolean flag = patternNo % 2 == 1;
    flag = x < restCenterPosX == flag;
    int modParam, offset;
    if (flag) {
      modParam = restCenterPosY;
      offset = 0;
    } else {
      modParam = blockNumberVertical - restCenterPosY;
      offset = restCenterPosY;
    }
    return (x + patternNo * REST_BLOCK_PATTERN_YCOORDINATE_XREST + restCenterPosY * REST_BLOCK_Y_YCOORDINATE_XREST) % modParam + offset;
  }
  
  /**
   * Counterpart of calcYCoordinateXRest for the rest column: for a row, picks a block column
   * either from restCenterPosX to the right edge or left of it, depending on the row's side of
   * restCenterPosY and on whether the pattern is odd.
   */
  private int calcXCoordinateYRest(int y) {
    boolean flag = patternNo % 2 == 1;
    flag = y < restCenterPosY == flag;
    int modParam, offset;
    if (flag) {
      modParam = blockNumberHorizontal - restCenterPosX;
      offset = restCenterPosX;
    } else {
      modParam = restCenterPosX;
      offset = 0;
    }
    return (y + patternNo * REST_BLOCK_PATTERN_XCOORDINATE_YREST + restCenterPosX+ REST_BLOCK_X_XCOORDINATE_YREST) % modParam + offset;
  }
  
  /**
   * Rotates rows by 73 * patternNo modulo the row count.
   */
  private int calcYCoordinateYRest(int y) {
    return (y + REST_BLOCK_PATTERN_YCOORDINATE_YREST * patternNo) % blockNumberVertical;
  }
  
  /**
   * Only setupInternalParamater reads these, so the new size takes effect with the next image
   * scrambled.
   */
  void setBlockSize(int blockWidth, int blockHeight) {
    this.blockWidth = blockWidth;
    this.blockHeight = blockHeight;
  }

  void setPattern(Pattern p) {
    // Ordinals start at 0, so P1 gives 1.
    patternNo = p.ordinal() + 1;
  }

  /**
   * The pattern depends on the whole path without its extension, not only on the file name, after
   * separators become '/' and one leading '/' is dropped. Example: "/1.jpg" becomes "1", whose
   * code point is 49, and 49 % 4 = 1, so P2 and patternNo 2. A string with no '.' makes
   * getNameWithoutExt throw.
   */
  void updatePattern(String file) {
    file = file.replace(File.separatorChar, '/');
    if (file.indexOf('/') == 0) {
      file = file.substring(1);
    }
    String name = getNameWithoutExt(file);
    int sum = 0;
    for (int i = 0; i < name.length(); i++) {
      sum += name.codePointAt(i);
    }
    // The sum of code points is not negative, so sum % 4 is 0 to 3 and NONE is never chosen here.
    setPattern(Pattern.valueOf(sum % Pattern.length()));
  }

  /**
   * Checks run in order: the image is readable, both sides exceed 128 pixels, and the color space
   * is sRGB or gray. Only then is it scrambled and written. Each early exit returns a code without
   * writing out.
   */
  private Result scrambleFile(File in, File out, boolean jpegRecoveryFlag) throws IOException {
    BufferedImage inputImage = null;
    BufferedImage outputImage = null;
    try {
      try {
        // Decoder errors and unknown formats count as an unsupported image, and other I/O errors
        // propagate.
        inputImage = ImageIO.read(in);
        if (inputImage == null) {
          return Result.IMAGE_NOT_SUPPORTED;
        }
      } catch (IIOException e) {
        // 読み込めない画像は未対応として扱う
        return Result.IMAGE_NOT_SUPPORTED;
      } catch (IOException e) {
        e.printStackTrace();
        throw(e);
      }

      if (inputImage.getWidth() <= TARGET_IMAGE_MIN_SIZE) {
        return Result.IMAGE_SIZE_TOO_SMALL;
      }
      if (inputImage.getHeight() <= TARGET_IMAGE_MIN_SIZE) {
        return Result.IMAGE_SIZE_TOO_SMALL;
      }
      ColorSpace cs = inputImage.getColorModel().getColorSpace();
      if (!cs.isCS_sRGB() && (cs.getType() != ColorSpace.TYPE_GRAY)) {
        // sRGB, グレースケール以外のフォーマットは除外する
        return Result.IMAGE_COLOR_SPACE_NOT_SUPPORTED;
      }
      
      outputImage = scramble(inputImage);
      try {
        // The format comes from the output extension, so "x.jpg" is written as jpg. No writer for
        // that format and image writes nothing.
        if (!ImageIO.write(outputImage, getExt(out.getName()), out)) {
          return Result.NG;
        }
      } catch (IOException e) {
        e.printStackTrace();
        throw(e);
      }
    } finally {
      // Releases resources the images may hold, on every exit, including early returns and thrown
      // exceptions.
      if (null != inputImage) {
        inputImage.flush();
      }
      if (null != outputImage) {
        outputImage.flush();
      }
    }
    return Result.OK;
  }

  /**
   * Drops the last '.' and what follows, so "12.bmp" gives "12". With no '.', the substring end is
   * negative and it throws StringIndexOutOfBoundsException.
   */
  private String getNameWithoutExt(String file) {
    String ext = getExt(file);
    return file.substring(0, file.length() - (ext.length() + 1));
  }

  /**
   * With no '.', returns the whole string.
   */
  private String getExt(String file) {
    return file.substring(file.lastIndexOf(".") + 1);
  }

  /**
   * The sidecar is named after the parent directory, not the file: for "out/book/3.bmp" it is
   * "out/book.json", so all pages in one directory share it.
   */
  private File getJsonFile(File file) {
    File pDir = file.getParentFile();
    File jsonFile = new File(pDir.getAbsoluteFile() + JSON_EXT);
    return jsonFile;
  }

  /**
   * Reads srcFile and writes destFile, replacing whatever it held.
   */
  private void copyFile(File srcFile, File destFile) throws IOException {
    FileInputStream fis  = null;
    FileOutputStream fos = null;
    FileChannel fcin  = null;
    FileChannel fcout = null;
    try {
      fis = new FileInputStream(srcFile);
      fos = new FileOutputStream(destFile);
      fcin  = fis.getChannel();
      fcout = fos.getChannel();
      // Copies the source from position 0 through its size with a single transferTo call.
      fcin.transferTo(0, fcin.size(), fcout);
    } finally {
      // Closes the channels first and then the streams, each only if it was opened.
      if (null != fcin) {
        fcin.close();
      }
      if (null != fcout) {
        fcout.close();
      }
      if (null != fis) {
        fis.close();
      }
      if (null != fos) {
        fos.close();
      }
    }
  }
  /**
   * Copies the source sidecar only when the destination has none. For the second and later pages
   * of a directory, the destination JSON, which already holds the dummy sizes of earlier pages, is
   * kept.
   */
  private void setUpJsonFile(File srcFile, File destFile) throws IOException {
    File jsonFileSrc = getJsonFile(srcFile);
    if (!jsonFileSrc.exists()) {
      return;
    }
    File jsonFileDest = getJsonFile(destFile);
    if (jsonFileDest.exists()) {
      return;
    }
    copyFile(jsonFileSrc, jsonFileDest);
  }

  /**
   * Reads the destination sidecar, sets DummyWidth and DummyHeight on each page entry whose No
   * equals the output file's name as a number, then rewrites the whole file. The values come from
   * the fields of the latest setupInternalParamater run, so this must follow scrambleFile for the
   * same image. It returns without writing when the sidecar, FileLinkInfo or PageLinkInfoList is
   * missing.
   */
  private void addDummyInfoToJson(File out, int restLeft, int restBottom) throws JSONException, IOException {
    File jf = getJsonFile(out);
    if (!jf.exists()) {
      return;
    }
    InputStream is = null;
    @SuppressWarnings("unchecked")
    Map<String, Object> map = null;
    try {
      is = new BufferedInputStream(new FileInputStream(jf));
      map = JSON.decode(is);
    } finally {
      if (null != is) {
        is.close();
      }
    }
    if (null == map) {
      return;
    }
    @SuppressWarnings("unchecked")
    Map<String, ArrayList<Map<String, Object>>> fli = (Map<String, ArrayList<Map<String, Object>>>)map.get(JSON_ELEMENT_NAME_FILE_LINK_INFO);
    if (null == fli) {
      return;
    }
    ArrayList<Map<String, Object>> pli = fli.get(JSON_ELEMENT_NAME_PAGE_LINK_LIST_INFO);
    if (null == pli) {
      return;
    }
    for (Map<String, Object> mapPli : pli) {
      @SuppressWarnings("unchecked")
      Map<String, Object> p = (Map<String, Object>)mapPli.get(JSON_ELEMENT_NAME_PAGE);
      if (null == p) {
        continue;
      }
      // The cast expects No to be decoded as a BigDecimal.
      BigDecimal no = (BigDecimal)p.get(JSON_ELEMENT_NAME_NO);
      // The output name without extension must parse as an int, so "3.bmp" gives 3; otherwise
      // Integer.valueOf throws NumberFormatException.
      int pageNo = Integer.valueOf(getNameWithoutExt(out.getName()));
      if (no.intValue() != pageNo) {
        continue;
      }
      p.put(JSON_ELEMENT_NAME_DUMMY_WIDTH, dummyWidth);
      p.put(JSON_ELEMENT_NAME_DUMMY_HEIGHT, dummyHeight);
    }

    OutputStream os = null;
    try {
      // Overwrites the sidecar with the whole re-encoded map, so other entries are written back as
      // they were decoded.
      os = new BufferedOutputStream(new FileOutputStream(jf));
      JSON.encode(map, os);
    } finally {
      if (null != os) {
        os.close();
      }
    }
  }

  /**
   * Creates missing parent directories; a failed mkdirs becomes an IOException, so no write is
   * tried into a missing directory.
   */
  private void mkParentDir(File file) throws IOException {
    File pDir = file.getParentFile();
    if (!pDir.isDirectory()) {
      if (!pDir.mkdirs()) {
        throw new IOException("Failed to create directory : " + pDir.getAbsolutePath());
      }
    }
  }

  /**
   * P1 to P4 are the patterns updatePattern can choose; NONE is the fallback of valueOf.
   */
  private static enum Pattern {

    P1, P2, P3, P4, NONE;

    /**
     * Looks a pattern up by ordinal; any value outside 0 to 4 gives NONE.
     */
    static Pattern valueOf(int n) {
      for (Pattern p : values()) {
        if (p.ordinal() == n) {
          return p;
        }
      }
      return NONE;
    }

    /**
     * Counts the patterns without NONE, so 4.
     */
    static int length() {
      return values().length - 1;
    }
  };

  /**
   * Outcome of scrambling one file; single-file mode prints its int code.
   */
  private static enum Result {
    OK(0),
    NG(1),
    IMAGE_SIZE_TOO_SMALL(2),
    IMAGE_COLOR_SPACE_NOT_SUPPORTED(3),
    IMAGE_NOT_SUPPORTED(4);
    private final int i;

    Result(int n) {
      i = n;
    }

    public int getInt() {
      return i;
    }
  };

  /**
   * Directory mode handles only these extensions, compared ignoring case.
   */
  private static final String[] supportedImgExts = new String[]{"jpeg","jpg","bmp"};
  private static final String CONFIGURATION_JSON_NAME                   = "configuration.json";
  private static final String JSON_ELEMENT_NAME_CONTENTS                = "contents";
  private static final String JSON_ELEMENT_NAME_FILE                    = "file";
  private static final String JSON_EXT                                  = ".json";
  private static final String JSON_ELEMENT_NAME_FILE_LINK_INFO          = "FileLinkInfo";
  private static final String JSON_ELEMENT_NAME_PAGE_LINK_LIST_INFO     = "PageLinkInfoList";
  private static final String JSON_ELEMENT_NAME_PAGE                    = "Page";
  private static final String JSON_ELEMENT_NAME_NO                      = "No";
  private static final String JSON_ELEMENT_NAME_DUMMY_WIDTH             = "DummyWidth";
  private static final String JSON_ELEMENT_NAME_DUMMY_HEIGHT            = "DummyHeight";
  /**
   * Prerenderer mode looks for this text in a JSON file to decide whether to process it.
   */
  private static final String JSON_ELEMENT_NAME_PRERENDERER_VERISON     = "prerenderer-version";
  private static final String BMP_EXT = ".bmp";

  /**
   * Walks indir recursively and scrambles every supported file into the same relative path under
   * outRoot. Each directory's absolute path must start with inRoot, because that many characters
   * are cut off to get the relative part. Example: with inRoot "/in", the file "/in/sub/1.jpg"
   * gives path "/sub/1.jpg" and the output "outRoot/sub/1.jpg".
   */
  void scrambleDir(File indir, File out, String inRoot, String outRoot) throws IOException {
    for (String sourceName : indir.list()) {
      File source = new File(indir.getAbsolutePath(), sourceName);
      if (!source.isDirectory()) {
        String ext = getExt(sourceName);
        boolean supportedFlag = false;
        for (String e: supportedImgExts) {
          if (ext.equalsIgnoreCase(e)) {
            supportedFlag = true;
            break;
          }
        }
        if (!supportedFlag) {
          continue;
        }
        // outDirPath is empty or starts with a separator, so path always begins with one;
        // updatePattern drops it again.
        String outDirPath = indir.getAbsolutePath().substring(inRoot.length());
        StringBuilder sb = new StringBuilder();
        sb.append(outDirPath);
        sb.append(File.separator);
        sb.append(sourceName);
        String path = sb.toString();
        File destFile = new File(outRoot, path);
        scrambleWithJson(source, destFile, path);
        System.out.println(LOGTAG + "outFile.getAbsolutePath()=" + destFile.getAbsolutePath());
      } else {
        scrambleDir(source, out, inRoot, outRoot);
      }
    }
  }

  /**
   * Looks only at the top level of indir. Each regular file ending in ".json" is read line by line
   * as raw text, not parsed.
   */
  void scramblePrerenderer(File indir, File out) throws JSONException, IOException {
    for (String sourceName : indir.list()) {
      File source = new File(indir, sourceName);
      if (!source.isFile() || !sourceName.endsWith(JSON_EXT)) {
        continue;
      }
      // prerenderer-version を含む json のみ対象とする
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(source)));
      boolean isPrerenderer3 = false;
      try {
        String line;
        while ((line = br.readLine()) != null) {
          if (line.contains(JSON_ELEMENT_NAME_PRERENDERER_VERISON)) {
            isPrerenderer3 = true;
            break;
          }
        }
      } finally {
        br.close();
      }
      if (!isPrerenderer3) {
        System.out.println(LOGTAG + "skip. it does not target json. filename=" + sourceName);
        continue;
      }
      performScramblePrerenderer(indir, sourceName, out);
    }
  }

  @SuppressWarnings("unchecked")
  void performScramblePrerenderer(File indir, String sourceName, File out) throws JSONException, IOException {
    InputStream is = null;
    Map<String, Object> contentsJsonMap = null;
    try {
      is = new BufferedInputStream(new FileInputStream(new File(indir, sourceName)));
      contentsJsonMap = JSON.decode(is);
    } finally {
      if (null != is) {
        is.close();
      }
    }
    if (contentsJsonMap == null) {
      throw new IllegalStateException(LOGTAG + "can not get " + indir.getName());
    }

    ArrayList<Map<String, String>> cj = (ArrayList<Map<String, String>>)contentsJsonMap.get(JSON_ELEMENT_NAME_CONTENTS);
    for (Map<String, String> cjMap : cj) {
      String fileName = cjMap.get(JSON_ELEMENT_NAME_FILE);
      if (fileName == null) {
        throw new IllegalStateException(LOGTAG + "can not get "
            + JSON_ELEMENT_NAME_FILE + " element");
      }
      InputStream is2 = null;
      Map<String, Object> jsonMap = null;
      try {
        String pageJsonName = fileName + JSON_EXT;
        is2 = new BufferedInputStream(new FileInputStream(new File(indir, pageJsonName)));
        jsonMap = JSON.decode(is2);
      } finally {
        if (null != is2) {
          is2.close();
        }
      }
      if (jsonMap == null) {
        throw new IllegalStateException(LOGTAG + "can not get "
            + fileName + JSON_EXT);
      }

      Map<String, ArrayList<Map<String, Object>>> fli = (Map<String, ArrayList<Map<String, Object>>>)
          jsonMap.get(JSON_ELEMENT_NAME_FILE_LINK_INFO);
      if (fli == null) {
        throw new IllegalStateException(LOGTAG + "can not get "
            + JSON_ELEMENT_NAME_FILE_LINK_INFO + " element");
      }
      ArrayList<Map<String, Object>> pli = fli.get(JSON_ELEMENT_NAME_PAGE_LINK_LIST_INFO);
      if (pli == null) {
        throw new IllegalStateException(LOGTAG + "can not get "
            + JSON_ELEMENT_NAME_PAGE + " element");
      }

      for (Map<String, Object> mapPli : pli) {
        Map<String, Object> p = (Map<String, Object>)mapPli.get(JSON_ELEMENT_NAME_PAGE);
        // Entries without a Page are skipped.
        if (p == null) {
          continue;
        }
        BigDecimal no = (BigDecimal)p.get(JSON_ELEMENT_NAME_NO);
        StringBuilder sb = new StringBuilder(fileName);
        sb.append(File.separator);
        // No is appended in BigDecimal's string form.
        sb.append(no);
        sb.append(BMP_EXT);
        String path = sb.toString();
        File sourceFile = new File(indir, path);
        File outFile = new File(out, path);
        scrambleWithJson(sourceFile, outFile, path);
        System.out.println(LOGTAG + "outFile.getAbsolutePath()=" +
            outFile.getAbsolutePath());
      }
    }
  }

  /**
   * The order matters. An existing destination skips the file entirely, so files already written
   * are left alone on a rerun. The pattern is set from path before scrambleFile reads it, and the
   * sidecar is set up whatever the outcome. A failed scramble leaves a plain copy of the source at
   * the destination, and only a success adds the padding sizes to the sidecar.
   */
  void scrambleWithJson(File source, File destFile, String path) throws IOException {
    if (destFile.exists()) {
      return;
    }
    mkParentDir(destFile);
    updatePattern(path);
    Result r = scrambleFile(source, destFile, true);
    setUpJsonFile(source, destFile);
    if (r != Result.OK) {
      copyFile(source, destFile);
      return;
    }
    addDummyInfoToJson(destFile, restWidth, restHeight);
  }

  /**
   * Single-file mode needs in to be a file and out not to be a directory. It prints the result
   * code and the padding sizes; if scrambleFile stopped before scrambling, those sizes keep their
   * earlier values, which are 0 on a new instance.
   */
  Result scramble(File in, File out) throws IOException {
    if (in.isFile() && !out.isDirectory()) {
      System.out.println(LOGTAG + "start file mode");
      updatePattern(in.getName());
      Result r = scrambleFile(in, out, false);
      System.out.println(r.getInt());
      System.out.println(dummyWidth + " " + dummyHeight);
      return r;
    }
    // Every other combination must be two directories.
    if (!in.isDirectory() || !out.isDirectory()) {
      throw new IOException("input and output form didn't match");
    }

    // configuration.json in the input directory selects prerenderer mode; without it, every
    // supported image in the tree is scrambled.
    File configJson = new File(in, CONFIGURATION_JSON_NAME);
    if (configJson.exists()) {
      System.out.println(LOGTAG + "start prerenderer mode");
      scramblePrerenderer(in, out);
    } else {
      System.out.println(LOGTAG + "start dir mode");
      scrambleDir(in, out, in.getAbsolutePath(), out.getAbsolutePath());
    }
    return Result.OK;
  }

  public static void main(String[] args) throws IOException {
    // Arguments after the second are ignored.
    if (args.length < 2) {
      throw new IllegalArgumentException(
          "Usage : input(file or directory) output(file or directory)");
    }
    String inputPath = args[0];
    String outPath = args[1];

    File in = new File(inputPath);
    File out = new File(outPath);

    if (!in.exists()) {
      throw new IOException("input not found : " + inputPath);
    }
    if (out.isDirectory() && !out.exists()) {
      throw new IOException("output not found : " + outPath);
    }

    ImageScramble is = new ImageScramble();
    is.scramble(in, out);
  }
}
