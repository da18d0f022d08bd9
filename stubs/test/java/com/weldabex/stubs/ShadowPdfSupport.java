/*
 * Stand-in for the natives of the host reader app's PDF library (libWeldabex_pdfsupport): a
 * Robolectric shadow of PdfSupport that hands the work on to Apache PDFBox. Handles are keys of
 * the open documents.
 */
package com.weldabex.stubs;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.weldabex.TtsNativeLib.PdfSupport;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the PDF calls through Apache PDFBox, keeping each open document in a map under a handle
 * counted up from 1, with 0 returned when loading fails and empty results for unknown handles.
 */
@Implements(PdfSupport.class)
public class ShadowPdfSupport {
    private static final Map<Long, PDDocument> documents = new HashMap<>();
    private static long nextHandle = 1;

    @Implementation
    protected static void initPdfSupportNative(String tempDir, String fontDir) {
    }

    /** The count of native libraries found in the folder. */
    @Implementation
    protected static int initNativeLibs(String assetDir) {
        String[] libs = new File(assetDir).list((dir, name) -> name.endsWith(".so"));
        return libs == null ? 0 : libs.length;
    }

    @Implementation
    protected static synchronized long openPdfDocNative(String pdfFile, String password) {
        try {
            PDDocument doc = Loader.loadPDF(new File(pdfFile), password == null ? "" : password);
            documents.put(nextHandle, doc);
            return nextHandle++;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static synchronized void closePdfDocNative(long pDoc) {
        PDDocument doc = documents.remove(pDoc);
        try {
            if (doc != null)
                doc.close();
        } catch (IOException e) { }
    }

    @Implementation
    protected static synchronized int getPdfNumPagesNative(long pDoc) {
        PDDocument doc = documents.get(pDoc);
        return doc == null ? 0 : doc.getNumberOfPages();
    }

    @Implementation
    protected static synchronized Bitmap pdfGetPageImageNative(long pDoc, int pageNum, float renderScale) {
        PDDocument doc = documents.get(pDoc);
        if (doc == null)
            return null;
        try {
            // Takes 1-based page numbers and passes renderScale to PDFBox as a DPI value.
            BufferedImage img = new PDFRenderer(doc).renderImageWithDPI(pageNum - 1, renderScale);
            int w = img.getWidth(), h = img.getHeight();
            int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
            return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        } catch (IOException e) {
            return null;
        }
    }

    /** The page's size in points, at the origin. */
    @Implementation
    protected static synchronized RectF pdfGetPageRectNative(long pDoc, int pageNum) {
        PDDocument doc = documents.get(pDoc);
        if (doc == null)
            return new RectF();
        PDRectangle box = doc.getPage(pageNum - 1).getCropBox();
        return new RectF(0, 0, box.getWidth(), box.getHeight());
    }
}
