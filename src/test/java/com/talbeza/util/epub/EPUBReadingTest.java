/*
 * Builds the same pre-paginated sample book once as a folder and once as a zipped .epub, and runs
 * one shared set of assertions on the container read from each. A last test checks that Unzip
 * reproduces the book's text and image files exactly.
 */
package com.talbeza.util.epub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talbeza.util.epub.preprocess.Unzip;

public class EPUBReadingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private void check(OCFContainer container) throws Exception {
        EPUBPublication pub = container.getEPUBPublication();
        assertEquals("Test Book", pub.getDefaultTitle());
        assertArrayEquals(new String[] {"en", "ja"}, pub.getLanguages());
        assertEquals(Arrays.asList("OEBPS/c1.xhtml", "OEBPS/c2.xhtml"),
                Arrays.stream(pub.getSpineList()).map(EPUBPublication.SpineItemRef::getHref).toList());
        // The package's rendition:layout meta shows up as the layout of the first spine item.
        assertEquals(SpreadLayoutSpec.RenditionLayout.PREPAGINATED,
                pub.getSpineList()[0].getSpreadLayoutSpec().getRenditionLayout());
        // Only the second rootfile in TestBooks.CONTAINER carries an xml:id, so the ID list holds
        // just "P1", and that preview package's spine has a single itemref.
        assertArrayEquals(new String[] {"P1"}, container.getIDList());
        assertEquals(1, container.getEPUBPublication("P1").getSpineList().length);
        container.close();
    }

    @Test
    public void readsUnpackedFolder() throws Exception {
        check(new OCFFileSystemContainer(TestBooks.book(tmp.newFolder(), "pre-paginated").getPath()));
    }

    @Test
    public void readsZippedEpub() throws Exception {
        File epub = TestBooks.zip(TestBooks.book(tmp.newFolder(), "pre-paginated"), tmp.newFile("b.epub"));
        check(new OCFZipContainer(epub));
    }

    @Test
    public void unzipExtractsEveryEntryUnderItsPath() throws Exception {
        File book = TestBooks.book(tmp.newFolder(), "reflowable");
        File out = tmp.newFolder();
        Unzip.execute(TestBooks.zip(book, tmp.newFile("b.epub")).getPath(), out.getPath());
        // The nav document is compared as a string, while the image is binary and is compared byte
        // for byte.
        assertEquals(TestBooks.NAV, Files.readString(new File(out, "OEBPS/nav.xhtml").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(book, "OEBPS/img.jpg").toPath()),
                Files.readAllBytes(new File(out, "OEBPS/img.jpg").toPath()));
    }
}
