/*
 * These tests run the command-line tools CatJson, CheckPackJson, PreviewBuilder and ImageScramble
 * through TestBooks.run, which returns the exit code, standard output and standard error as a Run,
 * and then check both the messages and the files the tools wrote. Each test builds its input
 * inside the temporary folder, either with PackAndPackageTest.packed or by converting a zipped
 * test book with exercise. The last test calls EPUBImageEditor directly, after setting static
 * fields of Job that it resets in a finally block. darkPixelsBelow is the image measure that
 * several tests share.
 */
package com.talbeza.util.epub.preprocess;

import static com.talbeza.util.epub.preprocess.ExerciseTest.exercise;
import static com.talbeza.util.epub.preprocess.ExerciseTest.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talbeza.util.epub.SpreadLayoutSpec;
import com.talbeza.util.epub.TestBooks;
import com.talbeza.util.epub.TestBooks.Run;

import net.arnx.jsonic.JSON;

/** The standalone tools and the library calls on finished output. */
public class ToolsTest {
    /**
     * JUnit gives each test a new, empty root folder and deletes it afterwards, so the tests can
     * reuse fixed names such as "book.epub".
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This prefix and a tool's simple name form the fully qualified class name that TestBooks.run
     * starts.
     */
    private static final String TOOLS = "com.talbeza.util.epub.preprocess.";

    @Test
    public void catJsonMergesConfigurationAndChapters() throws Exception {
        // The returned setting folder holds configuration.json, configuration_pack.json and the
        // page folders under OEBPS.
        File setting = PackAndPackageTest.packed(tmp.getRoot());
        File merged = new File(tmp.getRoot(), "merged.json");
        Run run = TestBooks.run(TOOLS + "CatJson", new File(setting, "configuration.json").getPath(), merged.getPath());
        // Passing run.err() as the assertion message puts the tool's error output in the failure
        // report.
        assertEquals(run.err(), 0, run.code());
        JSONObject json = json(merged);
        // In the merged file the configuration sits under the key "configuration", and each
        // chapter's page JSON sits under its own path, such as "OEBPS/c1.xhtml".
        assertEquals(2, json.getJSONObject("configuration").getJSONArray("contents").length());
        assertEquals(1, json.getJSONObject("OEBPS/c1.xhtml").getJSONObject("FileLinkInfo").getInt("PageCount"));

        // When CatJson gets only one argument it prints its usage text on standard output, not on
        // standard error.
        assertTrue(TestBooks.run(TOOLS + "CatJson", merged.getPath()).out().startsWith("too few arguments.\nUsage:"));
    }

    @Test
    public void checkPackJsonChecksPagesAndNames() throws Exception {
        File setting = PackAndPackageTest.packed(tmp.getRoot());
        File pack = new File(setting, "configuration_pack.json");
        assertEquals("Checking configuration_pack.json is OK.\n", TestBooks.run(TOOLS + "CheckPackJson", pack.getPath()).out());

        File page = new File(setting, "OEBPS/c2.xhtml/0.jpeg");
        // Removing a single rendered page is enough to make the check fail, and the error names
        // the full path of that page.
        assertTrue(page.delete());
        Run run = TestBooks.run(TOOLS + "CheckPackJson", pack.getPath());
        assertEquals(1, run.code());
        assertEquals("[Error] File not found: " + page.getPath() + "\n", run.err());

        // A file whose name does not end in _pack.json is rejected because of its name, before its
        // contents are read.
        run = TestBooks.run(TOOLS + "CheckPackJson", new File(setting, "configuration.json").getPath());
        assertEquals(1, run.code());
        assertEquals("[Error] Illeagal file name.\n", run.err());

        // The name passes the check, but the "data" field holds 200 zero bytes that do not decrypt
        // to JSON.
        File encrypted = TestBooks.write(tmp.getRoot(), "book_pack.json",
                "{\"data\": \"" + Base64.getEncoder().encodeToString(new byte[200]) + "\"}");
        run = TestBooks.run(TOOLS + "CheckPackJson", encrypted.getPath());
        assertEquals(1, run.code());
        assertEquals("[Error] decrypt json error.\n", run.err());

        // Secrets of 30 hex digits give a mask of odd length.
        JSONObject hashed = json(pack);
        // The configuration is moved to the key "hashed" with file-name-version 1, so the checker
        // looks for pages under hashed names instead of "0.jpeg".
        hashed.put("hashed", hashed.remove("configuration"));
        hashed.getJSONObject("hashed").put("file-name-version", 1);
        for (String key : new String[] {"ct", "st", "et"}) {
            hashed.put(key, "0123456789abcdef0123456789abcd");
        }
        run = TestBooks.run(TOOLS + "CheckPackJson", TestBooks.write(setting, "hashed_pack.json", hashed.toString()).getPath());
        // No files with those names exist, so the check stops at the first page of c1.xhtml and
        // reports it as missing.
        assertTrue(run.err(), run.err().matches("\\[Error\\] File not found: .*/OEBPS/c1\\.xhtml/10[0-9a-f]{16}\\.jpeg\n"));
    }

    @Test
    public void previewBuilderBuildsRequestedRanges() throws Exception {
        File setting = PackAndPackageTest.packed(tmp.getRoot());
        // The request asks for a preview of package P1 covering contents 1 to 2.
        File request = TestBooks.write(tmp.getRoot(), "request.json", "{\"packages\":[{\"ID\":\"P1\",\"range\":\"1-2\"}]}");
        File previews = new File(tmp.getRoot(), "previews");
        // The book folder is two levels above the setting folder, and it is the input that
        // PreviewBuilder expects.
        File book = setting.getParentFile().getParentFile();
        Run run = TestBooks.run(TOOLS + "PreviewBuilder", request.getPath(), book.getPath(), previews.getPath());
        assertEquals(run.err(), 0, run.code());
        File preview = new File(previews, "book/P1/SVGA/standard_default");
        assertEquals(2, json(new File(preview, "configuration.json")).getJSONArray("contents").length());
        assertTrue(new File(preview, "OEBPS/c2.xhtml/0.jpeg").isFile());
        assertEquals(1, json(new File(preview, "OEBPS/c2.xhtml.json")).getJSONObject("FileLinkInfo").getInt("PageCount"));

        // This overwrites request.json in place, so the request File from above now points to the
        // range 0-3.
        TestBooks.write(tmp.getRoot(), "request.json", "{\"packages\":[{\"ID\":\"P1\",\"range\":\"0-3\"}]}");
        run = TestBooks.run(TOOLS + "PreviewBuilder", request.getPath(), book.getPath(), previews.getPath());
        assertEquals(1, run.code());
        assertTrue(run.err().contains("the range is more than 0"));

        run = TestBooks.run(TOOLS + "PreviewBuilder", request.getPath(), book.getPath(), new File(book.getParentFile(), "x/..").getPath());
        assertEquals(1, run.code());
        assertTrue(run.err().contains("input ant output directories are same path"));
        assertTrue(new File(setting, "configuration.json").isFile());
    }

    private static final String SCRAMBLE = "com.talbeza.util.scramble.ImageScramble";

    @Test
    public void imageScrambleScramblesFilesFoldersAndRenderedPages() throws Exception {
        File in = new File(tmp.getRoot(), "in/a.jpg");
        // A JPEG of 201 x 130 pixels.
        TestBooks.jpeg(in, 201, 130);
        File out = new File(tmp.getRoot(), "a.jpg");
        Run run = TestBooks.run(SCRAMBLE, in.getPath(), out.getPath());
        assertTrue(run.out(), run.out().endsWith("0\n7 6\n"));
        // 208 and 136 are 201 and 130 raised to the next multiple of 8, and those are the sizes
        // the test expects for the scrambled output.
        assertEquals(208, ImageIO.read(out).getWidth());
        assertEquals(136, ImageIO.read(out).getHeight());

        File folder = tmp.newFolder("folder");
        // Given a folder as input, the tool writes each image to the output folder under the same
        // name.
        assertEquals(0, TestBooks.run(SCRAMBLE, in.getParent(), folder.getPath()).code());
        assertEquals(136, ImageIO.read(new File(folder, "a.jpg")).getHeight());

        // These settings define a device "ODD" of 601 x 803 pixels that writes BMP pages with a
        // setting "s". Rendering therefore goes into book/ODD/s_default.
        File settings = TestBooks.write(tmp.getRoot(), "odd.json", """
                {"deviceConfigurations": {"ODD": {"width": 601, "height": 803, "format": "BMP", "settings": {"s": {
                  "nombre": {"x": 1, "y": 1, "fontSize": 8}, "title": {"x": 1, "y": 1, "fontSize": 8}}}}}}""");
        File epub = TestBooks.zip(TestBooks.book(tmp.newFolder(), "pre-paginated"), new File(tmp.getRoot(), "book.epub"));
        assertEquals(0, exercise("-pre-paginated", "-bmp", "-settings", settings.getPath(), epub.getPath(), tmp.getRoot().getPath()).code());
        File rendered = new File(tmp.getRoot(), "book/ODD/s_default");
        File scrambled = tmp.newFolder("scrambled");
        // Given a rendered book folder, the tool switches to prerenderer mode. In that mode it
        // rewrites each page JSON with DummyWidth and DummyHeight and scrambles the page images.
        assertTrue(TestBooks.run(SCRAMBLE, rendered.getPath(), scrambled.getPath()).out().contains("start prerenderer mode"));
        JSONObject page = json(new File(scrambled, "OEBPS/c1.xhtml.json")).getJSONObject("FileLinkInfo")
                .getJSONArray("PageLinkInfoList").getJSONObject(0).getJSONObject("Page");
        assertEquals(7, page.getInt("DummyWidth"));
        assertEquals(5, page.getInt("DummyHeight"));
        File page0 = new File(scrambled, "OEBPS/c1.xhtml/0.bmp");
        // The height goes from 803 to 808, the next multiple of 8.
        assertEquals(808, ImageIO.read(page0).getHeight());
        assertFalse(Arrays.equals(Files.readAllBytes(new File(rendered, "OEBPS/c1.xhtml/0.bmp").toPath()), Files.readAllBytes(page0.toPath())));

        // Three blocks each way, and the name "b" gives the third pattern.
        java.awt.image.BufferedImage white = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = white.getGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 200, 200);
        File whiteIn = new File(tmp.newFolder("white"), "b.bmp");
        ImageIO.write(white, "bmp", whiteIn);
        File whiteOut = new File(tmp.getRoot(), "b.bmp");
        assertEquals(0, TestBooks.run(SCRAMBLE, whiteIn.getPath(), whiteOut.getPath()).code());
        // Any rearrangement of an all-white picture is still all white, so a dark pixel here could
        // only come from fill or marks that the scramble added.
        assertEquals(0, darkPixelsBelow(whiteOut, 0));

        // Text named as a JPEG and a PNG with alpha named as a BMP are copied unchanged.
        File odd = tmp.newFolder("odd");
        File text = TestBooks.write(odd, "c.jpg", "not an image");
        File alpha = new File(odd, "d.bmp");
        ImageIO.write(new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", alpha);
        File oddOut = tmp.newFolder("oddOut");
        // The tool still exits with 0 even though neither file can be scrambled.
        assertEquals(0, TestBooks.run(SCRAMBLE, odd.getPath(), oddOut.getPath()).code());
        assertArrayEquals(Files.readAllBytes(text.toPath()), Files.readAllBytes(new File(oddOut, "c.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(alpha.toPath()), Files.readAllBytes(new File(oddOut, "d.bmp").toPath()));

        // A missing input gives exit code 1 and an error message, and no output is written.
        run = TestBooks.run(SCRAMBLE, new File(tmp.getRoot(), "missing.jpg").getPath(), out.getPath());
        assertEquals(1, run.code());
        assertTrue(run.err().contains("input not found"));
    }

    @Test
    public void imageEditorDrawsNombreOnRenderedPages() throws Exception {
        File epub = TestBooks.zip(TestBooks.book(tmp.newFolder(), "reflowable"), new File(tmp.getRoot(), "book.epub"));
        // This renders a reflowable book as HVGA JPEG pages into book/HVGA/standard_default.
        assertEquals(0, exercise("-jpeg", "-hvga", epub.getPath(), tmp.getRoot().getPath()).code());
        File root = new File(tmp.getRoot(), "book/HVGA/standard_default");
        // The page images of c2.xhtml are stored in a shared folder next to the setting folder,
        // not inside it.
        File page = new File(root, "../shared/OEBPS/c2.xhtml/0.jpeg");
        // Before editing, the rows from y = 440 down are blank. This gives the later check
        // something to compare against.
        assertEquals(0, darkPixelsBelow(page, 440));
        File extra = new File(page.getParentFile(), "1.jpeg");
        Files.copy(page.toPath(), extra.toPath());

        EPUBMetaInfo[] infos = EPUBConfiguration.fromJSON(root.getPath(), "configuration.json").getEPUBMetaInfoList();
        // The second content, c2.xhtml, starts at page 1 on the right side.
        assertEquals(1, infos[1].startPage);
        assertEquals(SpreadLayoutSpec.PageSide.RIGHT, infos[1].startPageSide);

        // load() is called before an instance is created, and the instance is destroyed in the
        // finally block whether or not the edit succeeds.
        DumpPDF.load();
        DumpPDF dumpPDF = new DumpPDF();
        // outputScreenSizes and drawNombre are static, so they are reset in finally to keep them
        // from leaking into other tests in the same JVM.
        Job.outputScreenSizes.add("HVGA");
        Job.drawNombre = true;
        try {
            Job job = Job.withDefaultConfigurations(new ArrayList<String>(), root.getPath(), dumpPDF);
            // The JSONIC library decodes configuration.json into the GlobalMetadata that the
            // editor reads.
            GlobalMetadata metadata = JSON.decode(new FileInputStream(new File(root, "configuration.json")), GlobalMetadata.class);
            new EPUBImageEditor(root, metadata, job, job.deviceConfigurations.get("HVGA").settings.get("standard")).edit();
        } finally {
            Job.drawNombre = false;
            Job.outputScreenSizes.clear();
            dumpPDF.destroy();
        }
        // After editing, the bottom area of the listed page has dark pixels, which means the
        // nombre has been drawn there.
        assertTrue(darkPixelsBelow(page, 440) > 0);
        assertEquals(0, darkPixelsBelow(extra, 440));
    }

    /**
     * Counts the pixels from row top to the bottom whose low byte of getRGB, the blue channel, is
     * below 128. A black pixel 0xFF000000 (blue 0) is counted, and a white pixel 0xFFFFFFFF (blue
     * 255) is not. In gray images all three channels are equal, so blue stands for brightness.
     * With top = 0 the whole image is measured.
     */
    private static int darkPixelsBelow(File image, int top) throws Exception {
        java.awt.image.BufferedImage page = ImageIO.read(image);
        int dark = 0;
        for (int y = top; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                dark += (page.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        return dark;
    }
}
