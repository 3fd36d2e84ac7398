/*
 * Drives the Exercise main class with -pack-json and related options, then reads the output back
 * through JSONFileSystemContainer, a CheckPackJson run or plain JSON. packed builds and renders
 * the shared pre-paginated sample, and the fallback tests use TestBooks.fallbackBook with JPEG or
 * PDF pages.
 */
package com.talbeza.util.epub.preprocess;

import static com.talbeza.util.epub.preprocess.ExerciseTest.exercise;
import static com.talbeza.util.epub.preprocess.ExerciseTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talbeza.util.epub.EPUBPublication;
import com.talbeza.util.epub.JSONFileSystemContainer;
import com.talbeza.util.epub.OPFPackageDocumentJSON;
import com.talbeza.util.epub.TestBooks;
import com.talbeza.util.epub.TestBooks.Run;

/** The options that join packs, previews, quality and image or PDF packages to the main command. */
public class PackAndPackageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A minimal one-page PDF whose MediaBox is 300 by 400; the PDF test expects that width back as
     * the page size and expects these bytes back unchanged.
     */
    static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 400]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";

    private File out() {
        return new File(tmp.getRoot(), "out");
    }

    private File setting() {
        return new File(out(), "book/SVGA/standard_default");
    }

    /** Renders a pre-paginated JPEG book with the given options and returns its setting folder. */
    static File packed(File root, String... options) throws Exception {
        // The sample is built under root/src and zipped to root/book.epub, so separate roots keep
        // separate runs apart.
        File epub = TestBooks.zip(TestBooks.book(new File(root, "src"), "pre-paginated"), new File(root, "book.epub"));
        // Caller options come first, followed by five fixed arguments: options {"-quality", "5"}
        // give -quality 5 -pre-paginated -jpeg -pack-json book.epub out.
        String[] args = Arrays.copyOf(options, options.length + 5);
        System.arraycopy(new String[] {"-pre-paginated", "-jpeg", "-pack-json", epub.getPath(), new File(root, "out").getPath()},
                0, args, options.length, 5);
        Run run = exercise(args);
        assertEquals(run.err(), 0, run.code());
        return new File(root, "out/book/SVGA/standard_default");
    }

    @Test
    public void packJsonWritesPackThatChecksOut() throws Exception {
        File pack = new File(packed(tmp.getRoot()), "configuration_pack.json");
        // CheckPackJson prints one OK line for this pack, and the pack holds a key for the spine
        // href OEBPS/c2.xhtml.
        Run run = TestBooks.run("com.talbeza.util.epub.preprocess.CheckPackJson", pack.getPath());
        assertEquals("Checking configuration_pack.json is OK.\n", run.out());
        assertTrue(json(pack).has("OEBPS/c2.xhtml"));
    }

    @Test
    public void packReadsBackWithSpineAndNavigationTypes() throws Exception {
        // The setting folder is read back as a publication: spine hrefs keep their order, and the
        // toc types from NAV survive.
        EPUBPublication pub = new JSONFileSystemContainer(packed(tmp.getRoot()).getPath()).getEPUBPublication();
        assertEquals("OEBPS/c2.xhtml", pub.getSpineList()[1].getHref());
        EPUBPublication.NavigationList toc = pub.getNavigationLists()[0];
        assertEquals("toc", toc.getTypes()[0]);
        assertEquals("bodymatter", toc.getItems()[0].getTypes()[0]);
    }

    @Test
    public void packReadsBackEntriesThatLackParts() throws Exception {
        File setting = packed(tmp.getRoot());
        File pack = new File(setting, "configuration_pack.json");
        JSONObject json = json(pack);
        // The pack is edited to hold a top-level string that is not an entry and c1 without its
        // FixedLayoutSpec. c1's first page gets three links: an empty one, an Href without a Rect
        // and a 10 by 10 Rect without an Href. c2's page list is cut to one empty object.
        json.put("note", "not an entry");
        JSONObject c1 = json.getJSONObject("OEBPS/c1.xhtml");
        c1.remove("FixedLayoutSpec");
        c1.getJSONObject("FileLinkInfo").getJSONArray("PageLinkInfoList").getJSONObject(0).getJSONObject("Page").put("LinkList",
                new JSONArray("[{}, {\"Link\": {\"Href\": \"c2.xhtml\"}}, {\"Link\": {\"Rect\": {\"X\": 0, \"Y\": 0, \"Width\": 10, \"Height\": 10}}}]"));
        json.getJSONObject("OEBPS/c2.xhtml").getJSONObject("FileLinkInfo").put("PageLinkInfoList", new JSONArray("[{}]"));
        Files.writeString(pack.toPath(), json.toString());

        EPUBPublication.SpineItemRef[] spine = new JSONFileSystemContainer(setting.getPath()).getEPUBPublication().getSpineList();
        // Both spine items are still read, and only one of the three links is kept. It covers
        // point (5, 5), while (50, 50) finds no href.
        assertEquals(2, spine.length);
        OPFPackageDocumentJSON.PageLinkInfoItem page = ((OPFPackageDocumentJSON.FileLinkInfo) spine[0].getFallbackChain()[0]
                .getFileLinkInfo()).getPageLinkInfoList().getPageLinkInfoList().get(0);
        assertNotNull(page.getRect(5, 5));
        assertNull(page.getHref(50, 50));
        assertEquals(1, page.getLinkList().length);
    }

    @Test
    public void previewPackageBuildsPreviews() throws Exception {
        // The request asks for preview package P1 with range 2-2, and the preview's only content
        // turns out to be c2, the second spine item.
        File request = TestBooks.write(tmp.getRoot(), "request.json", "{\"packages\":[{\"ID\":\"P1\",\"range\":\"2-2\"}]}");
        File previews = new File(tmp.getRoot(), "previews");
        // With -preview-output-path, the previews go to that folder under book/P1.
        packed(tmp.getRoot(), "-preview-package", request.getPath(), "-preview-output-path", previews.getPath());
        JSONObject config = json(new File(previews, "book/P1/SVGA/standard_default/configuration.json"));
        assertEquals("OEBPS/c2.xhtml", config.getJSONArray("contents").getJSONObject(0).getString("file"));
        assertTrue(new File(previews, "book/P1/SVGA/standard_default/OEBPS/c2.xhtml/0.jpeg").isFile());

        File root = tmp.newFolder();
        // Without -preview-output-path, the previews go to a preview folder inside the main output
        // folder.
        packed(root, "-preview-package", request.getPath());
        assertTrue(new File(root, "out/preview/book/P1/SVGA/standard_default/configuration.json").isFile());
    }

    @Test
    public void qualitySetsJpegCompression() throws Exception {
        // Quality 5 must give a smaller page file than quality 100 for the same page.
        File low = new File(packed(tmp.newFolder(), "-quality", "5"), "OEBPS/c1.xhtml/0.jpeg");
        File high = new File(packed(tmp.newFolder(), "-quality", "100"), "OEBPS/c1.xhtml/0.jpeg");
        assertTrue(low.length() < high.length());
    }

    @Test
    public void imageEpubMovesFallbackLinksIntoImagePages() throws Exception {
        // Each page is a 60 by 80 JPEG with an XHTML fallback, and f1 links to f2.
        File book = TestBooks.fallbackBook(tmp.newFolder(), "image/jpeg", "jpg");
        TestBooks.jpeg(new File(book, "OEBPS/p1.jpg"), 60, 80);
        TestBooks.jpeg(new File(book, "OEBPS/p2.jpg"), 60, 80);
        File epub = TestBooks.zip(book, new File(tmp.getRoot(), "book.epub"));
        // With -image-epub, the fallback's link ends up in the image page's JSON, no JSON is
        // written for the fallback page itself, and contents still count the two image pages.
        assertEquals(0, exercise("-pre-paginated", "-jpeg", "-image-epub", epub.getPath(), out().getPath()).code());
        JSONObject page = json(new File(setting(), "OEBPS/p1.jpg.json")).getJSONObject("FileLinkInfo")
                .getJSONArray("PageLinkInfoList").getJSONObject(0).getJSONObject("Page");
        assertEquals("f2.xhtml", page.getJSONArray("LinkList").getJSONObject(0).getJSONObject("Link").getString("Href"));
        assertFalse(new File(setting(), "OEBPS/f1.xhtml.json").exists());
        assertEquals(2, json(new File(setting(), "configuration.json")).getJSONArray("contents").length());
    }

    @Test
    public void pdfEpubKeepsOriginalPagesAndTheirSize() throws Exception {
        // This time the pages are PDF files, and both hold the same PDF text.
        File book = TestBooks.fallbackBook(tmp.newFolder(), "application/pdf", "pdf");
        TestBooks.write(book, "OEBPS/p1.pdf", PDF);
        TestBooks.write(book, "OEBPS/p2.pdf", PDF);
        File epub = TestBooks.zip(book, new File(tmp.getRoot(), "book.epub"));
        Run run = exercise("-pre-paginated", "-pack-json", "-pdf-epub", epub.getPath(), out().getPath());
        assertEquals(run.err(), 0, run.code());
        // The second page's output is the source PDF unchanged, and its size comes from the
        // MediaBox width of 300.
        assertEquals(PDF, java.nio.file.Files.readString(new File(setting(), "OEBPS/p2.pdf/0.pdf").toPath()));
        JSONObject page = json(new File(setting(), "OEBPS/p2.pdf.json")).getJSONObject("FileLinkInfo")
                .getJSONArray("PageLinkInfoList").getJSONObject(0).getJSONObject("Page");
        assertEquals(300, page.getJSONObject("Size").getInt("Width"));
        JSONObject content = json(new File(setting(), "configuration_pack.json")).getJSONObject("configuration")
                .getJSONArray("contents").getJSONObject(0);
        // The pack lists the content as pdf, with jpeg as its fallback type.
        assertEquals("pdf", content.getString("type"));
        assertEquals("jpeg", content.getString("fallback-type"));

        // -pdf-epub on a book without PDF spine items fails with exit code 1 and a message naming
        // what is missing.
        run = exercise("-pre-paginated", "-pack-json", "-pdf-epub",
                TestBooks.zip(TestBooks.book(tmp.newFolder(), "pre-paginated"), tmp.newFile("plain.epub")).getPath(), out().getPath());
        assertEquals(1, run.code());
        assertTrue(run.err().contains("-pdf-epub option is specified but some spine item lacks PDF content."));
    }
}
