/*
 * Starts the Exercise main class in a child JVM through TestBooks.run with various options, then
 * inspects the files it wrote under a temporary output folder. Each input gets a folder named
 * after its base name, holding one folder per screen and setting with a configuration.json, page
 * files and JSON side files. PackAndPackageTest imports exercise and json statically and shares
 * them.
 */
package com.talbeza.util.epub.preprocess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talbeza.util.epub.TestBooks;
import com.talbeza.util.epub.TestBooks.Run;

/** The jobs of the main command, each started as the README starts it. */
public class ExerciseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This method always names the .epub book.epub in the temporary root, which is why the outputs
     * land under a book folder.
     */
    private File epub(String layout) throws Exception {
        return TestBooks.zip(TestBooks.book(tmp.newFolder(), layout), new File(tmp.getRoot(), "book.epub"));
    }

    /**
     * Puts "-" ahead of the caller's arguments, so exercise("a", "b") runs Exercise with "-", "a",
     * "b".
     */
    static Run exercise(String... args) throws Exception {
        String[] all = new String[args.length + 1];
        all[0] = "-";
        System.arraycopy(args, 0, all, 1, args.length);
        return TestBooks.run("Exercise", all);
    }

    static JSONObject json(File f) throws Exception {
        return new JSONObject(Files.readString(f.toPath()));
    }

    private File out() {
        return new File(tmp.getRoot(), "out");
    }

    @Test
    public void rendersEpubWithDefaults() throws Exception {
        // Passing err as the message shows the child's error output when the exit code is not 0.
        Run run = exercise(epub("reflowable").getPath(), out().getPath());
        assertEquals(run.err(), 0, run.code());
        // Without options, both HVGA and SVGA screens are produced, each with a standard_default
        // setting.
        for (String screen : new String[] {"HVGA", "SVGA"}) {
            File setting = new File(out(), "book/" + screen + "/standard_default");
            JSONObject config = json(new File(setting, "configuration.json"));
            // The two contents entries match the two itemrefs of the main spine, and the toc label
            // "One" comes from NAV.
            assertEquals(2, config.getJSONArray("contents").length());
            assertEquals("One", config.getJSONArray("toc-list").getJSONObject(0).getString("label"));
            assertEquals("toc", config.getJSONArray("nav-lists").getJSONObject(0).getJSONArray("types").get(0));
            // The content's file value names both a folder of page files, starting at 0.pdf, and a
            // sibling JSON file whose PageCount is 1 for this short chapter.
            String page = config.getJSONArray("contents").getJSONObject(0).getString("file");
            assertTrue(new File(setting, page + "/0.pdf").isFile());
            assertEquals(1, json(new File(setting, page + ".json")).getJSONObject("FileLinkInfo").getInt("PageCount"));
            // P1.json describes the preview package, whose spine has only c1.
            assertEquals(1, json(new File(setting, "P1.json")).getJSONArray("contents").length());
        }
    }

    @Test
    public void rendersPrePaginatedJpeg() throws Exception {
        // With -pre-paginated and -jpeg the pages are JPEG files, and on SVGA the second chapter's
        // first page is 600 pixels wide.
        assertEquals(0, exercise("-pre-paginated", "-jpeg", epub("pre-paginated").getPath(), out().getPath()).code());
        File page = new File(out(), "book/SVGA/standard_default/OEBPS/c2.xhtml/0.jpeg");
        assertEquals(600, ImageIO.read(page).getWidth());
    }

    @Test
    public void rendersWithSettingsFile() throws Exception {
        // The settings file defines a single PHONE device of 200 by 300 in BMP, with one setting
        // named small.
        File settings = TestBooks.write(tmp.getRoot(), "my.json", """
                {"commonSettings": {"standardFontFamily": "DejaVu Serif"}, "deviceConfigurations": {"PHONE": {
                 "width": 200, "height": 300, "format": "BMP", "settings": {"small": {
                  "marginsCustom": {"marginTop": 5, "marginRight": 5, "marginBottom": 5, "marginLeft": 5},
                  "nombre": {"x": 1, "y": 1, "fontSize": 8}, "title": {"x": 1, "y": 1, "fontSize": 8}}}}}}""");
        assertEquals(0, exercise("-settings", settings.getPath(), epub("reflowable").getPath(), out().getPath()).code());
        // The page height follows the device's 300, and the setting folder is named shared rather
        // than small.
        assertEquals(300, ImageIO.read(new File(out(), "book/PHONE/shared/OEBPS/c1.xhtml/0.bmp")).getHeight());
    }

    @Test
    public void readsFoldersHtmlListsAndJobFiles() throws Exception {
        // An unpacked folder is accepted as input too, and its name, unpacked, names the output.
        File folder = TestBooks.book(new File(tmp.getRoot(), "unpacked"), "reflowable");
        assertEquals(0, exercise(folder.getPath(), out().getPath()).code());
        assertTrue(new File(out(), "unpacked/HVGA/standard_default/configuration.json").isFile());

        // A single HTML file is rendered as a book named page, whose setting folder holds
        // html_only.json with one content.
        File html = TestBooks.write(tmp.getRoot(), "lists/page.html", TestBooks.xhtml("<p>Plain page</p>"));
        assertEquals(0, exercise(html.getPath(), out().getPath()).code());
        assertEquals(1, json(new File(out(), "page/SVGA/standard_default/html_only.json")).getJSONArray("contents").length());

        // The list holds a comment, a blank line and two names that are resolved beside the list
        // file; both are rendered.
        File list = TestBooks.write(tmp.getRoot(), "lists/books.txt", "# books\n\npage.html\nother.html\n");
        TestBooks.write(tmp.getRoot(), "lists/other.html", TestBooks.xhtml("<p>Other page</p>"));
        File listOut = new File(tmp.getRoot(), "listed");
        // A file placed in the other output folder beforehand is gone after the run, so each
        // book's output folder is replaced.
        File stale = TestBooks.write(listOut, "other/stale.txt", "old output");
        assertEquals(0, exercise(list.getPath(), listOut.getPath()).code());
        assertTrue(new File(listOut, "page/HVGA/standard_default/html_only.json").isFile());
        assertTrue(new File(listOut, "other/HVGA/standard_default/html_only.json").isFile());
        assertFalse(stale.exists());

        File jobOut = new File(tmp.getRoot(), "job");
        // The job file's HVGA device is taken from the default.json resource.
        String device = new JSONObject(new String(getClass().getResourceAsStream("/default.json").readAllBytes()))
                .getJSONObject("deviceConfigurations").getJSONObject("HVGA").toString();
        File job = TestBooks.write(tmp.getRoot(), "job.json", "{\"inputFiles\": [\"" + html.getPath() + "\"], \"outputDirectory\": \""
                + jobOut.getPath() + "\", \"deviceConfigurations\": {\"HVGA\": " + device + "}}");
        // A .json job file brings its own input list and output directory, so the output lands in
        // jobOut even though out() is passed on the command line.
        assertEquals(0, exercise(job.getPath(), out().getPath()).code());
        assertTrue(new File(jobOut, "page/HVGA/standard_default/html_only.json").isFile());
    }

    @Test
    public void readsNcxAndNavigationDocumentDeclaringExternalDtds() throws Exception {
        File book = TestBooks.book(tmp.newFolder(), "reflowable");
        // The manifest is rebuilt with c1 and an NCX file, while the template still adds the nav
        // and css items. The spine names the NCX through its toc attribute.
        String manifest = """
                <item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/>
                <item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>""";
        TestBooks.write(book, "OEBPS/content.opf", TestBooks.opf("reflowable", manifest, "<itemref idref=\"c1\"/>")
                .replace("<spine>", "<spine toc=\"ncx\">"));
        // The NCX declares an external DTD in its DOCTYPE, and the run must still exit with 0.
        TestBooks.write(book, "OEBPS/toc.ncx", """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE ncx PUBLIC "-//NISO//DTD ncx 2005-1//EN" "http://www.daisy.org/z3986/2005/ncx-2005-1.dtd">
                <ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1"><navMap>
                <navPoint id="n1" playOrder="1"><navLabel><text>From NCX</text></navLabel><content src="c1.xhtml"/></navPoint>
                </navMap></ncx>""");
        // The nav document's list is retyped from toc to landmarks and given an XHTML 1.1 DOCTYPE
        // that references an external DTD.
        TestBooks.write(book, "OEBPS/nav.xhtml", TestBooks.NAV.replace("\"toc\"", "\"landmarks\"").replace("<html ",
                "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n<html "));
        assertEquals(0, exercise(TestBooks.zip(book, new File(tmp.getRoot(), "book.epub")).getPath(), out().getPath()).code());
        org.json.JSONArray lists = json(new File(out(), "book/HVGA/standard_default/configuration.json")).getJSONArray("nav-lists");
        // The NCX supplies the first navigation list, and the nav document's landmarks supply the
        // second.
        assertEquals("From NCX", lists.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("label"));
        assertEquals("landmarks", lists.getJSONObject(1).getJSONArray("types").get(0));
    }

    @Test
    public void namespaceAwareFactoryHandsOnValidation() throws Exception {
        // Requesting validation from this factory still yields a parser that is both validating
        // and namespace aware.
        NamespaceAwareSAXParserFactory factory = new NamespaceAwareSAXParserFactory();
        factory.setValidating(true);
        javax.xml.parsers.SAXParser parser = factory.newSAXParser();
        assertTrue(parser.isValidating());
        assertTrue(parser.isNamespaceAware());
    }

    @Test
    public void writesFileList() throws Exception {
        // -file-list writes its result as book.epub.json directly in the given output folder,
        // which here is the temporary root.
        assertEquals(0, exercise("-file-list", epub("reflowable").getPath(), tmp.getRoot().getPath()).code());
        JSONObject c1 = json(new File(tmp.getRoot(), "book.epub.json")).getJSONArray("rootfiles").getJSONObject(0)
                .getJSONArray("spine").getJSONObject(0);
        assertEquals("OEBPS/c1.xhtml", c1.getString("path"));
        // c1's descendants are the style sheet and then the image, in the order they appear in the
        // page.
        assertEquals("[{\"path\":\"OEBPS/style.css\"},{\"path\":\"OEBPS/img.jpg\"}]", c1.getJSONArray("descendants").toString());
    }

    @Test
    public void rendersNavigationDocument() throws Exception {
        assertEquals(0, exercise("-navigation-document", epub("reflowable").getPath(), out().getPath()).code());
        JSONObject config = json(new File(out(), "book/HVGA/standard_default/configuration.json"));
        // With -navigation-document, the first content is the nav document itself.
        assertEquals("OEBPS/nav.xhtml", config.getJSONArray("contents").getJSONObject(0).getString("original-file-path"));
    }

    @Test
    public void writesRichNavigationMetadataWithThumbnails() throws Exception {
        File book = TestBooks.book(tmp.newFolder(), "reflowable");
        // meta.json is a manifest item with properties access:metadata.
        String manifest = """
                <item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/>
                <item id="meta" href="meta.json" media-type="application/json" properties="access:metadata"/>""";
        TestBooks.write(book, "OEBPS/content.opf", TestBooks.opf("reflowable", manifest, "<itemref idref=\"c1\"/>"));
        // The JSON-LD context key nav is bound to the private constant ACCESS_NAVIGATION_IRI of
        // MetadataParser, which is read through reflection so the test follows whatever value the
        // constant holds.
        Field iri = Class.forName("com.talbeza.util.epub.MetadataParser").getDeclaredField("ACCESS_NAVIGATION_IRI");
        iri.setAccessible(true);
        TestBooks.write(book, "OEBPS/meta.json", "{\"@context\": {\"nav\": \"" + iri.get(null) + "\"}, \"nav\": {"
                + "\"@context\": {\"dc\": \"http://purl.org/dc/elements/1.1/\", \"ar\": \"http://schema.org/Article/\"},"
                + "\"@graph\": [{\"dc:title\": \"Story\", \"dc:creator\": [\"Ann\"], \"dc:identifier\": \"s1\","
                + "\"ar:thumbnailUrl\": \"img.jpg\", \"href\": \"c1.xhtml\"}]}}");
        File epub = TestBooks.zip(book, new File(tmp.getRoot(), "book.epub"));
        assertEquals(0, exercise("-rich-navigation", epub.getPath(), out().getPath()).code());
        // Output goes to an access-metadata folder beside the setting folders. The navigation
        // graph is in metadata.json, and the thumbnail is copied under images by its thumbnailUrl
        // value.
        File metadata = new File(out(), "book/HVGA/access-metadata");
        JSONObject item = json(new File(metadata, "metadata.json")).getJSONObject("navigation").getJSONArray("@graph").getJSONObject(0);
        assertEquals("Story", item.getString("dc:title"));
        assertTrue(new File(metadata, "images/" + item.getString("ar:thumbnailUrl")).isFile());
        // The configuration points at metadata.json by a path relative to the setting folder.
        assertEquals("../access-metadata/metadata.json", json(new File(out(), "book/HVGA/standard_default/configuration.json"))
                .getString("rich-navigation-path"));
    }

    @Test
    public void writesTextMapWithAndWithoutRendering() throws Exception {
        File epub = epub("reflowable");
        assertEquals(0, exercise("-text-map", epub.getPath(), out().getPath()).code());
        // Text maps go to book/access-textmap, named by the spine item's 1-based position and file
        // name, such as 1_c1.xhtml.json and 2_c2.xhtml.json.
        JSONObject map = json(new File(out(), "book/access-textmap/1_c1.xhtml.json"));
        assertEquals("book.epub", map.getString("sourceFileName"));
        // The first entry is the h1 heading's text "One" with its CFI, and the map records the
        // source file name.
        assertEquals("/6/2!/4/2/1:0", map.getJSONArray("textMap").getJSONObject(0).getString("cfi"));
        assertEquals("One", map.getJSONArray("textMap").getJSONObject(0).getString("text"));

        File bare = new File(tmp.getRoot(), "bare");
        // -disable-rendering still writes the text maps but produces no SVGA folder.
        assertEquals(0, exercise("-text-map", "-disable-rendering", epub.getPath(), bare.getPath()).code());
        assertTrue(new File(bare, "book/access-textmap/2_c2.xhtml.json").isFile());
        assertFalse(new File(bare, "book/SVGA").exists());
    }

    @Test
    public void copiesPaintedImages() throws Exception {
        File images = new File(tmp.getRoot(), "images");
        // -image-copy takes the target folder as its argument, and painted images are copied there
        // under the book name and their path in the book.
        assertEquals(0, exercise("-image-list", "-image-copy", images.getPath(), epub("reflowable").getPath(), out().getPath()).code());
        assertTrue(new File(images, "book/OEBPS/img.jpg").isFile());
    }

    @Test
    public void usesOriginalImageForOneImagePage() throws Exception {
        File book = TestBooks.book(tmp.newFolder(), "pre-paginated");
        // Page c1 is rewritten to hold only the image, so its rendered page can be the image file
        // itself.
        TestBooks.write(book, "OEBPS/c1.xhtml", TestBooks.xhtml("<img src=\"img.jpg\" alt=\"\"/>"));
        File epub = TestBooks.zip(book, new File(tmp.getRoot(), "book.epub"));
        assertEquals(0, exercise("-pre-paginated", "-jpeg", "-use-original-image", epub.getPath(), out().getPath()).code());
        // The output JPEG must be byte-identical to the source image rather than a re-encoded
        // rendering.
        assertArrayEquals(Files.readAllBytes(new File(book, "OEBPS/img.jpg").toPath()),
                Files.readAllBytes(new File(out(), "book/SVGA/standard_default/OEBPS/c1.xhtml/0.jpeg").toPath()));
    }

    @Test
    public void handsRenderingOptionsToTheRenderer() throws Exception {
        File epub = epub("reflowable");
        // These options reach the renderer. Its report on standard error must show one user script
        // and a selection region and no empty user style sheet, and the configuration records
        // selection-region as true.
        Run run = exercise("-selection-region", "-force-writing-mode", "-apply-recommended-style-sheet", epub.getPath(), out().getPath());
        assertEquals(0, run.code());
        assertTrue(run.err(), run.err().contains("1 user script(s), selection region"));
        assertFalse(run.err().contains("user style sheet 0 chars"));
        assertTrue(json(new File(out(), "book/SVGA/standard_default/configuration.json")).getBoolean("selection-region"));

        File css = TestBooks.write(tmp.getRoot(), "user.css", "p { color: red; }");
        run = exercise("-user-style-sheet", css.getPath(), epub.getPath(), out().getPath());
        // A user style sheet is reported by its character count, ahead of the script count.
        assertTrue(run.err(), run.err().contains("user style sheet 18 chars, 0 user script(s)"));
    }

    @Test
    public void findsLibjsig() throws Exception {
        // -find-libjsig needs no book, and it prints a path that must name an existing file.
        Run run = exercise("-find-libjsig");
        assertEquals(0, run.code());
        assertTrue(new File(run.out().trim()).isFile());
    }

    @Test
    public void harmlessMistakes() throws Exception {
        File epub = epub("reflowable");
        // A JPEG quality of 300 is rejected with exit code 1, as is a missing user style sheet,
        // while an unknown option only produces a warning and the run still succeeds.
        Run run = exercise("-quality", "300", epub.getPath(), out().getPath());
        assertEquals(1, run.code());
        assertTrue(run.err().contains("invalid JPEG quality"));
        assertEquals(1, exercise("-user-style-sheet", "missing.css", epub.getPath(), out().getPath()).code());
        run = exercise("-bogus", epub.getPath(), out().getPath());
        assertEquals(0, run.code());
        assertTrue(run.err().contains("Warning: Unknown option -bogus."));
    }
}
