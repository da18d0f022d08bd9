/*
 * Wraps one native PDF document handle from PdfSupport. The constructor opens the file and, only
 * on success, records the path and page count. Rendering and bounds calls pass the handle back to
 * native code. close releases the handle and zeroes the state, so isOpen turns false.
 */
package com.weldabex.TtsNativeLib;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.weldabex.TtsSetup.CldWrapper;

public class PdfDocument {
	private long nativeHandle = 0;
	private int pageCount = 0;
	private String path, md5;

	public void close() {
		if (nativeHandle != 0)
			PdfSupport.closePdfDocNative(nativeHandle);
		nativeHandle = 0;
		pageCount = 0;
	}
	
	public PdfDocument(String fileName, String passw) {
		nativeHandle = PdfSupport.openPdfDocNative(fileName, passw);
		if (nativeHandle != 0) {
			path = fileName;
			pageCount = PdfSupport.getPdfNumPagesNative(nativeHandle);
		}
	}

	public boolean isOpen() { return nativeHandle != 0; }

	public int getPageCount() { return pageCount; }

	public String getPath() { return path; }
	
	/**
	 * Computed from the stored path on first call and cached after that.
	 */
	public String getMd5() {
		if (md5 == null)
			md5 = CldWrapper.computeMd5(path);
		return md5;
	}
	
	/**
	 * Clamps pageNum into 1..pageCount before the native call, so with 3 pages a request for 0
	 * becomes 1 and a request for 7 becomes 3.
	 */
	public Bitmap renderPage(int pageNum, float rescaleDpi) {
		if (pageNum < 1)
			pageNum = 1;
		else if (pageNum > pageCount)
			pageNum = pageCount;
		return PdfSupport.pdfGetPageImageNative(nativeHandle, pageNum, rescaleDpi);
	}
	
	public RectF getPageBounds(int pageNum) {
		if (pageNum < 1)
			pageNum = 1;
		else if (pageNum > pageCount)
			pageNum = pageCount;
		return PdfSupport.pdfGetPageRectNative(nativeHandle, pageNum);
	}
 }
