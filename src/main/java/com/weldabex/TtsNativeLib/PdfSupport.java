package com.weldabex.TtsNativeLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.weldabex.TtsSetup.AppLog;

public class PdfSupport {

	static {
		try {
			System.loadLibrary("Weldabex_pdfsupport");
			AppLog.info("Loaded library Weldabex_pdfsupport");
		} catch (UnsatisfiedLinkError e) {
			AppLog.error("Error in System.loadLibrary(Weldabex_pdfsupport): " + e);
		}
	}

	static public boolean initialize(Context ctx, String fontDir) {
		try {
			// Native code gets the app cache directory as its temp directory, so temporary files
			// go under app-private storage.
			initPdfSupportNative(ctx.getCacheDir().getAbsolutePath(), fontDir);
		}
		catch (UnsatisfiedLinkError e) {
			AppLog.error("Error in System.loadLibrary(Weldabex_pdfsupport): " + e);
			e.printStackTrace();
			// False means the native library is unavailable; callers should not use the other
			// native methods.
			return false;
		}
		return true;
	}

	private static native void initPdfSupportNative(String tempDir, String fontDir);

	public static native int initNativeLibs(String assetDir);
	
	// Open pdfFile decrypting it with password.
	// Returns 0 if error. 
	static native long openPdfDocNative(String pdfFile, String password);
	
	// Destroy structures created by openPdfDocNative and close pdfFile.
	static native void closePdfDocNative(long pDoc);

	// Return page count.
	static native int getPdfNumPagesNative(long pDoc);

	// Render pageNum and return it as a Bitmap.
	static native Bitmap pdfGetPageImageNative(long pDoc, int pageNum, float renderScale);
		
	// Find size of pageNum
	static native RectF pdfGetPageRectNative(long pDoc, int pageNum);

}
