/*
 * Writes small EPUB books as plain files into a folder, using text templates for the container,
 * package, XHTML and nav documents plus a blank JPEG. book and fallbackBook fill in the chapter or
 * page files and their manifests, then call shell for the parts every book shares. zip packs such
 * a folder into an .epub, and run starts a main class in a child JVM and captures what it prints.
 */
package com.talbeza.util.epub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Writes the small books that the tests read and render. */
public final class TestBooks {
    /**
     * Two rootfiles: the main package first, with no id, and a preview package whose xml:id P1 is
     * what readers list as its ID.
     */
    public static final String CONTAINER = """
            <?xml version="1.0"?>
            <container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
             <rootfiles>
              <rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/>
              <rootfile xml:id="P1" full-path="OEBPS/preview.opf" media-type="application/oebps-package+xml"/>
             </rootfiles>
            </container>
            """;

    /**
     * Fills three %s slots in order: the rendition:layout value, extra manifest items placed after
     * the fixed nav and css items, and the spine's itemrefs.
     */
    public static String opf(String layout, String manifest, String spine) {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="uid" prefix="rendition: http://www.idpf.org/vocab/rendition/#">
             <metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
              <dc:identifier id="uid">urn:uuid:1</dc:identifier>
              <dc:title>Test Book</dc:title>
              <dc:language>en</dc:language>
              <dc:language>ja</dc:language>
              <meta property="rendition:layout">%s</meta>
             </metadata>
             <manifest>
              <item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>
              <item id="css" href="style.css" media-type="text/css"/>
              %s
             </manifest>
             <spine>%s</spine>
            </package>
            """.formatted(layout, manifest, spine);
    }

    /**
     * Each page links style.css by a bare relative href, so it resolves only when the page sits
     * beside the style sheet in OEBPS.
     */
    public static String xhtml(String body) {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops">
            <head><title>t</title><link rel="stylesheet" href="style.css"/></head>
            <body>%s</body></html>
            """.formatted(body);
    }

    /**
     * The first toc entry carries epub:type bodymatter and the second has no type; tests read
     * these back as item types.
     */
    public static final String NAV = xhtml("""
            <nav epub:type="toc"><ol>
            <li><a epub:type="bodymatter" href="c1.xhtml">One</a></li><li><a href="c2.xhtml">Two</a></li>
            </ol></nav>""");

    /** A reflowable or pre-paginated book of two chapters, a nav document, a style sheet and an image. */
    public static File book(File dir, String layout) throws IOException {
        String manifest = """
              <item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/>
              <item id="c2" href="c2.xhtml" media-type="application/xhtml+xml"/>
              <item id="img" href="img.jpg" media-type="image/jpeg"/>""";
        write(dir, "OEBPS/content.opf", opf(layout, manifest, "<itemref idref=\"c1\"/><itemref idref=\"c2\"/>"));
        // The preview package shares the manifest, but its spine holds only c1.
        write(dir, "OEBPS/preview.opf", opf(layout, manifest, "<itemref idref=\"c1\"/>"));
        // c1 contains a link to c2 and the image, giving tests link and image data to find; c2
        // holds only text.
        write(dir, "OEBPS/c1.xhtml", xhtml("<h1 id=\"top\">One</h1><p>First <a href=\"c2.xhtml\">next</a></p><img src=\"img.jpg\" alt=\"\"/>"));
        write(dir, "OEBPS/c2.xhtml", xhtml("<h1 id=\"two\">Two</h1><p>Second chapter.</p>"));
        jpeg(new File(dir, "OEBPS/img.jpg"), 40, 30);
        return shell(dir);
    }

    /** A pre-paginated book of two pages of mediaType, each with an XHTML fallback that links to the other. */
    public static File fallbackBook(File dir, String mediaType, String extension) throws IOException {
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        // i runs 1 and 2, and 3 - i names the other page, so f1 links to f2 and f2 links to f1.
        // Each page item's fallback points at its own XHTML. The page files themselves are left
        // for the caller to write.
        for (int i = 1; i <= 2; i++) {
            manifest.append("<item id=\"p%d\" href=\"p%d.%s\" media-type=\"%s\" fallback=\"f%d\"/>".formatted(i, i, extension, mediaType, i));
            manifest.append("<item id=\"f%d\" href=\"f%d.xhtml\" media-type=\"application/xhtml+xml\"/>".formatted(i, i));
            spine.append("<itemref idref=\"p%d\"/>".formatted(i));
            write(dir, "OEBPS/f" + i + ".xhtml", xhtml("<p><a href=\"f" + (3 - i) + ".xhtml\">other page</a></p>"));
        }
        write(dir, "OEBPS/content.opf", opf("pre-paginated", manifest.toString(), spine.toString()));
        write(dir, "OEBPS/preview.opf", opf("pre-paginated", manifest.toString(), spine.toString()));
        return shell(dir);
    }

    /** Writes mimetype, container.xml, the nav document and the style sheet. */
    public static File shell(File dir) throws IOException {
        write(dir, "mimetype", "application/epub+zip");
        write(dir, "META-INF/container.xml", CONTAINER);
        write(dir, "OEBPS/nav.xhtml", NAV);
        write(dir, "OEBPS/style.css", "p { color: black; }");
        return dir;
    }

    public static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        // Creates folders such as META-INF on demand, so callers can pass nested names.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
        return f;
    }

    public static void jpeg(File f, int width, int height) throws IOException {
        f.getParentFile().mkdirs();
        // A new TYPE_INT_RGB image is all black, so only its size matters to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", f);
    }

    /** What a program started in its own JVM printed, and its exit code. */
    public record Run(int code, String out, String err) {}

    /** Starts a main class as the README does, with the renderer stand-in on the library path. */
    public static Run run(String mainClass, String... args) throws IOException, InterruptedException {
        // Uses the running JVM's own java binary and class path, so the child sees the same test
        // and main classes.
        List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=target/native", "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        File out = File.createTempFile("out", ".txt");
        File err = File.createTempFile("err", ".txt");
        // Output goes to temporary files rather than pipes, so waitFor can block until the child
        // exits without the child stalling on a full pipe.
        int code = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
        return new Run(code, Files.readString(out.toPath()), Files.readString(err.toPath()));
    }

    /** Packs an unpacked book folder into an .epub file. */
    public static File zip(File folder, File epub) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(epub))) {
            // Files.walk descends into nested folders. Each file becomes one entry named by its
            // path relative to folder, such as OEBPS/c1.xhtml, and directories get no entries of
            // their own.
            for (File f : Files.walk(folder.toPath()).map(p -> p.toFile()).filter(File::isFile).toList()) {
                out.putNextEntry(new ZipEntry(folder.toPath().relativize(f.toPath()).toString()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        return epub;
    }
}
