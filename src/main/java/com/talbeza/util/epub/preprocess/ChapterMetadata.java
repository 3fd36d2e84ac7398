/*
 * Holds one chapter's layout data decoded from JSON and works out where the chapter sits in the
 * book's page sequence. fromJSON fills the public fields from "<path>.json" and records the path.
 * calculateStartPageAndStartPageSide must then be called in reading order, each time with the
 * previous chapter's already calculated object, to set startPage and startPageSide. getPageSide
 * turns startPageSide into the side of any page in the chapter. The next chapter uses it to find
 * its own start, and callers use it to place text on a page.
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
public class ChapterMetadata {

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
   * pageCount is what the next chapter's startPage is advanced by; pageLinkInfoList holds one
   * entry per page, indexed by the zero-based page number within this chapter.
   */
  public class FileLinkInfo {
    public PageLinkInfo[] pageLinkInfoList;
    public int pageCount;
    {
      pageCount = 0;
    }
  }

  /**
   * Each setting starts at UNDEFINED, and pageSide at DEFAULT. A pageSide still at DEFAULT when
   * the start side is calculated makes the chapter follow its predecessor or the progression
   * direction.
   */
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
      pageSide = SpreadLayoutSpec.PageSide.DEFAULT;
      renditionLayout = SpreadLayoutSpec.RenditionLayout.UNDEFINED;
      renditionSpread = SpreadLayoutSpec.RenditionSpread.UNDEFINED;
    }
  }

  /**
   * Pages alternate from startPageSide. Even zero-based indexes keep it and odd ones flip it,
   * while CENTER applies to every page. Starting LEFT, page 3 gives RIGHT and page 4 gives LEFT.
   * An index of -1, from a predecessor with zero pages, gives -1 under Java's %, so it keeps the
   * start side. An odd index with DEFAULT yields LEFT.
   */
  public SpreadLayoutSpec.PageSide getPageSide(int pageNum) {
    SpreadLayoutSpec.PageSide ret = startPageSide;
    if ((startPageSide != SpreadLayoutSpec.PageSide.CENTER) && ((pageNum % 2) == 1)) {
      ret = (ret == SpreadLayoutSpec.PageSide.LEFT) ?
                      SpreadLayoutSpec.PageSide.RIGHT : SpreadLayoutSpec.PageSide.LEFT;
    }
    return ret;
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
   * @return JSONから復元したChapterMetadataオブジェクト
   * @throws JSONException
   * @throws IOException
   */
  public static ChapterMetadata fromJSON(String path) throws JSONException, IOException {
    ChapterMetadata metaInfo;
    try (InputStream in = new FileInputStream(path + ".json")) {
      metaInfo = JSON.decode(in, ChapterMetadata.class);
    }
    // path is not taken from the JSON; it is set after decoding so later steps can find the
    // chapter's files by it.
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
   * @param previousInfo 先行するファイルのChapterMetadata。このファイルが書籍の先頭である場合null
   */
  public void calculateStartPageAndStartPageSide(String pageProgressionDirection, ChapterMetadata previousInfo) {

    // 先行するファイルのページ数分、開始ページ番号を進める
    startPage = previousInfo == null ? 0 : previousInfo.startPage + previousInfo.fileLinkInfo.pageCount;
    SpreadLayoutSpec.PageSide pageSide = fixedLayoutSpec.pageSide;

    // An explicit pageSide wins over any chaining; fixedLayoutSpec must be non-null here or this
    // line throws.
    if (pageSide != SpreadLayoutSpec.PageSide.DEFAULT) {
      startPageSide = pageSide;
    } else {
      if (previousInfo == null) {
        if (pageProgressionDirection.equals("rtl")) {
          // 先行するファイルが無い場合、綴じ方向からstartPageSideを決める。
          startPageSide = SpreadLayoutSpec.PageSide.RIGHT;
        } else {
          startPageSide = SpreadLayoutSpec.PageSide.LEFT;
        }
      } else {
        // Example: a previous chapter starting LEFT with 5 pages ends on index 4, which is even,
        // so it ends LEFT and this chapter starts RIGHT. Its startPage is the previous startPage
        // plus 5.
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
