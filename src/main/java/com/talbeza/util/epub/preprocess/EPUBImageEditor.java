/*
 * Stamps a page number (nombre) and the chapter title onto already rendered page images, in place.
 * edit() loads every chapter's metadata and edits each chapter in turn. edit(ChapterMetadata)
 * skips pre-paginated chapters and image formats ImageIO cannot both read and write, then picks
 * fonts from the job settings. For each image it places the text relative to that page's content
 * area and the side the page falls on. Static flags on Job switch the number, the title and number
 * centring on or off.
 */
package com.talbeza.util.epub.preprocess;

import com.talbeza.util.epub.SpreadLayoutSpec;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.AttributedString;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 各ページの画像にノンブルとタイトルを描画する。
 *
 */
public class EPUBImageEditor {

	private final File rootDirectory;
	private final GlobalMetadata metadata;
    private final Job job;
    private final Job.Settings settings;

	/**
	 * ノンブルとタイトルを描画するための設定を行う。
	 * 
	 * @param rootDirectory
	 *            HTMLの保存してあるフォルダ
	 * @param metadata
	 *            書籍のメタデータ
	 */
	public EPUBImageEditor(File rootDirectory, GlobalMetadata metadata, Job job, Job.Settings settings) {
		this.rootDirectory = rootDirectory;
		this.metadata = metadata;
        this.job = job;
        this.settings = settings;
	}

    /**
     * Each image file name must be a zero-based page index with an extension, such as 0.png. The
     * first listed file's extension decides the format for all of them, and a base name that is
     * not an integer makes Integer.valueOf throw, which ends the call.
     */
    public void edit(ChapterMetadata metaInfo) throws IOException, FontFormatException {
        String pageProgressionDirection = metadata.pageProgressionDirection;
        String path = metaInfo.path;
        ChapterMetadata.FixedLayoutSpec fixedLayoutSpec = metaInfo.fixedLayoutSpec;
        ChapterMetadata.FileLinkInfo fileLinkInfo = metaInfo.fileLinkInfo;
        
        if (fixedLayoutSpec.renditionLayout == SpreadLayoutSpec.RenditionLayout.PREPAGINATED) {
            return;
        }

        // 画像ファイルが無い場合、処理しない
        File dir = new File(path);
        // listFiles returns entries in no guaranteed order, so the first entry is simply whichever
        // the file system returns.
        File[] files = dir.listFiles();

        if (files.length <= 0) {
            return;
        }
        String name = files[0].getName();
        int dotPos = name.lastIndexOf(".");
        if (dotPos == -1) {
            return;
        }
        String ext = name.substring(dotPos + 1);

        // 対象とする画像の形式で無ければ処理しない
        if(!checkImageRenderFormatName(ext) ){
            return;
        }

        // A part is drawn only when its global Job flag is on and the settings hold a position and
        // size for it.
        boolean isNombreEnabled = Job.drawNombre && (settings.nombre != null);
        boolean isTitleEnabled = Job.drawTitle && (settings.title != null);

        // フォント情報設定
        Font nombreFont = null;
        Font titleFont = null;
        String os = System.getProperty("os.name");
        if (isNombreEnabled) {
            // Linuxでは暗号化フォントを使用する
            if( os != null && os.contains("Linux") ) {
                nombreFont = FontUtility.createEncryptedFont(job.dumpPDF, job.commonSettings.standardFontFamily, Font.PLAIN, settings.nombre.fontSize);
            } else {
                nombreFont = new Font(job.commonSettings.standardFontFamily, Font.PLAIN, settings.nombre.fontSize);
            }
        }
        // An absent or empty title leaves titleFont null, so no title is drawn even when titles
        // are enabled.
        if (isTitleEnabled && ((metaInfo.title != null) && (metaInfo.title.length() != 0))) {
            if( os != null && os.contains("Linux") ) {
                titleFont = FontUtility.createEncryptedFont(job.dumpPDF, job.commonSettings.standardFontFamily, Font.PLAIN, settings.title.fontSize);
            } else {
                titleFont = new Font(job.commonSettings.standardFontFamily, Font.PLAIN, settings.title.fontSize);
            }
        }

        if ((nombreFont == null) && (titleFont == null)) {
            return;
        }

        // Each file takes its page number, and with it its content area in pageLinkInfoList, from
        // the file name.
        for (int i = 0; i < files.length; ++i) {
            BufferedImage image = ImageIO.read(files[i]);
            Graphics g = image.createGraphics();
            g.setColor(Color.black);
            ((Graphics2D)g).setRenderingHint(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // 画像ファイル名から、ページ番号を取得
            name=files[i].getName();
            dotPos = name.lastIndexOf(".");
            if (dotPos == -1) {
                continue;
            }
            name=name.substring(0, dotPos);
            
            int pageNo = Integer.valueOf(name);
            // A file beyond the page entries has no content area and is left as it is.
            if (pageNo >= fileLinkInfo.pageLinkInfoList.length) {
                continue;
            }
            int x = fileLinkInfo.pageLinkInfoList[pageNo].page.contentArea.X;
            int y = fileLinkInfo.pageLinkInfoList[pageNo].page.contentArea.Y;
            int width = fileLinkInfo.pageLinkInfoList[pageNo].page.contentArea.width;
            // The side is taken from the zero-based index before pageNo is turned into the printed
            // number below; computing it afterwards would use the printed number and could flip
            // the side.
            SpreadLayoutSpec.PageSide pageSide = metaInfo.getPageSide(pageNo);

            // ノンブル描画
            if ((nombreFont != null) && isNombreEnabled) {
                pageNo += 1; // ファイル名のページ番号は0始まり
                // Printed number = index + 1 + startPage, so file 2.png in a chapter starting at
                // 10 shows 13.
                pageNo += metaInfo.startPage;
                String number = String.valueOf(pageNo);
                int nombreX = x + settings.nombre.x;
                int nombreY = y + settings.nombre.y;
                g.setFont(nombreFont);
                FontMetrics fm = g.getFontMetrics();
                int ascent = fm.getAscent();
                int descent = fm.getDescent();
                // Shifts the baseline so the middle of the ascent-to-descent box sits at y +
                // settings.nombre.y; for example, ascent 12 and descent 4 add 4.
                nombreY += (ascent - descent) / 2;
                if (Job.nombreCenter) {
                    // 指定された場合のみ、ノンブル文字列が中央寄せになる
                    int nombreWidth = fm.stringWidth(number);
                    // Centring ignores settings.nombre.x: x 50, width 500 and text width 20 give
                    // 290.
                    nombreX = x + (width - nombreWidth) / 2;
                } else if ((pageSide == SpreadLayoutSpec.PageSide.RIGHT) ||
                            ((!pageProgressionDirection.equals("rtl")) && (pageSide == SpreadLayoutSpec.PageSide.CENTER))) {
                    // 右ページならノンブルが右に寄せられる
                    // rtlでなければ、中央ページの場合も、ノンブルが右に寄せられる
                    int nombreWidth = fm.stringWidth(number);
                    // The number keeps the same margin from the right edge as the offset gives on
                    // the left: x 50, width 500, text width 20 and offset 30 give 500.
                    nombreX = x + width - nombreWidth - settings.nombre.x;
                }
                g.drawString(number, nombreX, nombreY);
            }

            // タイトル構成、描画
            boolean isTitleLeft = false;
            boolean isTitleRight = false;
            // In rtl books the title appears only on LEFT and CENTER pages, drawn on the left; in
            // other books it appears only on RIGHT and CENTER pages, drawn on the right.
            if ((titleFont != null) && isTitleEnabled) {
                // rtlで左ページまたは中央ページの場合、titleは左側
                isTitleLeft = (pageProgressionDirection.equals("rtl")) &&
                        ((pageSide == SpreadLayoutSpec.PageSide.LEFT) || (pageSide == SpreadLayoutSpec.PageSide.CENTER));
                // rtlでなく右ページまたは中央ページの場合、titleは右側
                isTitleRight = (!pageProgressionDirection.equals("rtl")) &&
                        ((pageSide == SpreadLayoutSpec.PageSide.RIGHT) || (pageSide == SpreadLayoutSpec.PageSide.CENTER));
            }
            if (isTitleLeft || isTitleRight) {
                int titleX = x + settings.title.x;
                // For a positive title.y, the baseline sits above the content area's top.
                int titleY = y - settings.title.y;

                // The available width is the content width minus the left offset. Only the first
                // line that fits is drawn, and the rest of a longer title is dropped.
                int titleWidth = width - settings.title.x;
                FontRenderContext fontRenderContext = ((Graphics2D) g).getFontRenderContext();

                AttributedString attributedString = new AttributedString(metaInfo.title);
                attributedString.addAttribute(TextAttribute.FONT, titleFont);
                attributedString.addAttribute(TextAttribute.FOREGROUND, Color.BLACK);
                LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(attributedString.getIterator(), fontRenderContext);
                TextLayout layout = lineBreakMeasurer.nextLayout(titleWidth);
                if (isTitleRight) {
                    // タイトルを右側に寄せる
                    titleX = (int) (x + titleWidth - layout.getAdvance());
                }

                titleY = (int) (titleY + (layout.getAscent() - layout.getDescent()) / 2.0f);
                layout.draw((Graphics2D)g, titleX, titleY);
            }

            g.dispose();
            // Overwrites the source file in its own format, even when nothing was drawn on this
            // page.
            ImageIO.write(image, ext, files[i]);
        }
    }

    public void edit() throws IOException, FontFormatException {
        // Chapters are edited in the order returned; an exception from one chapter stops the
        // remaining ones.
        List<ChapterMetadata> metaInfoList = metadata.loadAllChapterMetadata(rootDirectory);
        for (ChapterMetadata metaInfo : metaInfoList) {
            edit(metaInfo);
        }
    }



    /**
     * イメージ変換用対象形式かチェックする
     * @param pFormatName フォーマット名
     * @return true : 対象形式である
     * @return false : 対象形式ではない
     **/
    public boolean checkImageRenderFormatName(String pFormatName){

        // Both a reader and a writer are needed because each image is read and then written back
        // in the same format. Matching uses equals, so the extension's case must match a
        // registered name exactly.
        boolean isReadable = false;
        String[] readerFormatNames = ImageIO.getReaderFormatNames();
        for(int i=0; i < readerFormatNames.length; i++) {
            if(readerFormatNames[i].equals(pFormatName)){
                isReadable = true;
                break;
            }
        }
        if(!isReadable) {
            return false;
        }

        boolean isWritable = false;
        String[] writerFormatNames = ImageIO.getWriterFormatNames();
        for(int i=0; i < writerFormatNames.length; i++) {
            if(writerFormatNames[i].equals(pFormatName)){
                isWritable = true;
                break;
            }
        }

        return isWritable;
    }
}
