/*
 * Builds a PDF with the given page count in the given folder using PDFBox, overwriting any file of
 * that name, and returns it.
 */
package com.weldabex.avarPdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.IOException;

/** Small PDFs for the tests: odd pages Letter (612 x 792 pt), even pages A5; the marks differ by name. */
public class TestPdfs {
    public static File make(File dir, String name, int pages) throws IOException {
        File f = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage(i % 2 == 1 ? PDRectangle.LETTER : PDRectangle.A5);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // The mark is 10 points wider per page number, plus 0 to 99 from the file
                    // name's hash. For example, page 2 gets 20 + |hash % 100|, so pages of one
                    // file differ and files of different names usually do.
                    cs.addRect(50, 50, 10 * i + Math.abs(name.hashCode() % 100), 100);
                    cs.fill();
                }
            }
            doc.save(f);
        }
        return f;
    }
}
