/*
 * Describes one content file's page layout as read from JSON and places that file within the
 * book's page sequence. fromJSON decodes "<path>.json" and stores path.
 * calculateStartPageAndStartPageSide then needs the record of the preceding file, already
 * calculated, to fix this file's first page number and first page side. getPageSide derives the
 * side of any page from that first side, and it is what the following file consults to find its
 * own start.
 */
package com.talbeza.util.epub.preprocess;

import com.talbeza.util.epub.SpreadLayoutSpec;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

/**
 * JSON形式で記録されているHTMLのレイアウトに関する情報を読み込むためのクラス。
 *
 */
public class EPUBMetaInfo {

  public class Size {
    public int width;
    public int height;
    {
      width = 0;
      height = 0;
    }
  }

  public class ContentArea {
    public int Y;
    public int X;
    public int width;
    public int height;
    {
      width = 0;
      height = 0;
      X = 0;
      Y = 0;
    }
  }

  public class Page {
    public ContentArea contentArea;
    public Size size;
    {
      contentArea = null;
      size = null;
    }
  }

  public class PageLinkInfo {
    public Page page;
    {
      page = null;
    }
  }

  /**
   * pageCount is added to startPage to give the next file's first page; pageLinkInfoList holds
   * per-page entries by zero-based index.
   */
  public class FileLinkInfo {
    public PageLinkInfo[] pageLinkInfoList;
    public int pageCount;
    {
      pageCount = 0;
    }
  }

  /**
   * CENTER repeats for every page; otherwise odd zero-based indexes swap LEFT and RIGHT, so
   * starting RIGHT, pages 0, 1 and 2 give RIGHT, LEFT, RIGHT. Index -1, from a predecessor with
   * zero pages, is not odd under Java's % and returns the start side. DEFAULT on an odd index
   * returns LEFT.
   */
  public SpreadLayoutSpec.PageSide getPageSide(int pageNum) {
    SpreadLayoutSpec.PageSide ret = startPageSide;
    if ((startPageSide != SpreadLayoutSpec.PageSide.CENTER) && ((pageNum % 2) == 1)) {
      ret = (ret == SpreadLayoutSpec.PageSide.LEFT) ?
                      SpreadLayoutSpec.PageSide.RIGHT : SpreadLayoutSpec.PageSide.LEFT;
    }
    return ret;
  }

  // EPUBから読み取った情報
  public class FixedLayoutSpec {
    public SpreadLayoutSpec.AccessOrientation accessOrientation;
    public SpreadLayoutSpec.AccessScroll accessScroll;
    public SpreadLayoutSpec.DeviceOrientation deviceOrientation;
    public SpreadLayoutSpec.PageSide pageSide;
    public SpreadLayoutSpec.RenditionLayout renditionLayout;
    public SpreadLayoutSpec.RenditionSpread renditionSpread;
    {
      accessOrientation = SpreadLayoutSpec.AccessOrientation.UNDEFINED;
      accessScroll = SpreadLayoutSpec.AccessScroll.UNDEFINED;
      deviceOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
      // A pageSide left at DEFAULT means the start side is derived from the previous file or from
      // the progression direction.
      pageSide = SpreadLayoutSpec.PageSide.DEFAULT;
      renditionLayout = SpreadLayoutSpec.RenditionLayout.UNDEFINED;
      renditionSpread = SpreadLayoutSpec.RenditionSpread.UNDEFINED;
    }
  }


  public FixedLayoutSpec fixedLayoutSpec;
  public FileLinkInfo fileLinkInfo;
  public SpreadLayoutSpec.PageSide startPageSide;
  public String title;
  public String path;
  public int  startPage;
  {
    fixedLayoutSpec = null;
    fileLinkInfo = null;
    startPageSide = SpreadLayoutSpec.PageSide.DEFAULT;
    title = null;
    path = null;
    startPage = 0;
  }

  /**
   *
   * @param path 変換ツールで出力されたJSONにアクセスするパス（拡張子を除く）
   * @return JSONから復元したEPUBMetaInfoオブジェクト
   * @throws JSONException
   * @throws IOException
   */
  public static EPUBMetaInfo fromJSON(String path) throws JSONException, IOException {
    EPUBMetaInfo metaInfo;
    try (InputStream in = new FileInputStream(path + ".json")) {
      metaInfo = JSON.decode(in, EPUBMetaInfo.class);
    }
    // Replaces any path the JSON held with the one used to open the file.
    metaInfo.path = path;

    return metaInfo;
  }

  /**
   * 書籍のpage-progression-directionの値と、
   * このファイルのpageSideの値、
   * 及び先行するファイルのJSONオブジェクトから、
   * このファイルのstartPageとstartPageSideを算出する。
   *
   * @param pageProgressionDirection 「縦書き横書き」「綴じ方向」
   * @param previousInfo 先行するファイルのEPUBMetaInfo。このファイルが書籍の先頭である場合null
   */
  public void calculateStartPageAndStartPageSide(String pageProgressionDirection, EPUBMetaInfo previousInfo) {

    // 先行するファイルのページ数分、開始ページ番号を進める
    startPage = previousInfo == null ? 0 : previousInfo.startPage + previousInfo.fileLinkInfo.pageCount;
    // fixedLayoutSpec must have been decoded; a null value throws here.
    SpreadLayoutSpec.PageSide pageSide = fixedLayoutSpec.pageSide;

    if (pageSide != SpreadLayoutSpec.PageSide.DEFAULT) {
      startPageSide = pageSide;
    } else {
      if (previousInfo == null) {
        // Any value other than exactly "rtl", including a different letter case, is treated as
        // left-to-right; a null direction throws.
        if (pageProgressionDirection.equals("rtl")) {
          // 先行するファイルが無い場合、綴じ方向からstartPageSideを決める。
          startPageSide = SpreadLayoutSpec.PageSide.RIGHT;
        } else {
          startPageSide = SpreadLayoutSpec.PageSide.LEFT;
        }
      } else {
        // Example: in an rtl book, a predecessor of 3 pages starting RIGHT ends on index 2, which
        // is even, so it ends RIGHT and this file starts LEFT. A CENTER ending instead restarts
        // the side from the progression direction.
        SpreadLayoutSpec.PageSide lastPageSide = previousInfo.getPageSide(previousInfo.fileLinkInfo.pageCount - 1);
        if (lastPageSide == SpreadLayoutSpec.PageSide.CENTER) {
          // 先行するファイルの最終ページのサイドが中央の場合
          if (pageProgressionDirection.equals("rtl")) {
            startPageSide = SpreadLayoutSpec.PageSide.RIGHT;
          } else {
            startPageSide = SpreadLayoutSpec.PageSide.LEFT;
          }
        } else {
          // 先行するファイルの最終ページがLEFTならRIGHT、RIGHTならLEFT
          startPageSide = (lastPageSide == SpreadLayoutSpec.PageSide.LEFT) ? 
                                  SpreadLayoutSpec.PageSide.RIGHT : SpreadLayoutSpec.PageSide.LEFT;
        }
      }
    }
  }
}
