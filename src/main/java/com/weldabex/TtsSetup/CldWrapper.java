/*
 * Loads a fixed set of native libraries once per process and then passes an Android context to
 * native code. It also computes an uppercase hex MD5 of a file in pure Java. The remaining methods
 * are native entry points, so they only link after loadLibraries has succeeded. On an earlier call
 * they throw UnsatisfiedLinkError.
 */
package com.weldabex.TtsSetup;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CldWrapper {

    /**
     * Loaded by loadLibraries in array order, one System.loadLibrary call per name.
     */
    private static final String[] libraryNames = {"c++_shared", "EbookConv", "Weldabex_avar"};
    private static final String[] mainLibraryNames = {"Weldabex_avar"};
    /**
     * Set only after every library in the list loads. A failure part way leaves it false, so the
     * next call retries the whole list from the start.
     */
    private static boolean librariesLoaded = false;

    /**
     * Returns false if any library fails to load or the context call cannot be linked. The context
     * is handed to native code on every call, even when the libraries were already loaded by an
     * earlier call.
     */
    public static boolean loadLibraries(Context ctx) {
        if (!librariesLoaded) {
            try {
                for (String lib : libraryNames) {
                    System.loadLibrary(lib);
                }
                librariesLoaded = true;
            } catch (UnsatisfiedLinkError ignored) {
                return false;
            }
        }
        try {
            cacheContextNative(ctx);
            return true;
        } catch (UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    /**
     * Yields a 32-character uppercase hex digest of the file contents. It returns an empty string
     * for a null path, a missing file, an unavailable digest or a read error.
     */
    public static String computeMd5(String path) {
        if (path == null)
            return "";
        String hash = "";

        File file = new File(path);
        MessageDigest HashSum;
        try {
            HashSum = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("calculateMD5", "Exception while getting Digest", e);
            return "";
        }

        InputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("calculateMD5", "Exception while getting FileInputStream", e);
            return "";
        }

        byte[] data = new byte[8192];
        int read;
        try {
            // The file is fed to the digest in chunks of up to 8192 bytes until read reports end
            // of stream.
            while ((read = inputStream.read(data)) > 0) {
                HashSum.update(data, 0, read);
            }
            byte[] hashBytes = HashSum.digest();

            // Signum 1 keeps the number non-negative. toString(16) drops leading zeros, so a
            // digest starting with byte 0x0A yields only 31 hex digits.
            BigInteger bigInt = new BigInteger(1, hashBytes);
            hash = bigInt.toString(16).toUpperCase();

            // Left-pads to 32 characters with spaces and then turns the spaces into zeros, which
            // restores the dropped leading zeros.
            hash = String.format("%32s", hash).replace(' ', '0');
        } catch (IOException e) {
            return "";
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e("calculateMD5", "Exception on closing MD5 input stream", e);
            }
        }

        return hash;
    }

    public static native void initExtractorNative(String configDir, String langCode, int format,
                  String assetsDirPath, int ttsLibDir);
    public static native String stripTagsTrimNative(String str);
    public static native String applyReplacementNative(String str, int type, String search, String replace);
    public static native String[] getReplacementNative(int step);
    private static native void cacheContextNative(Context ctx);
    public static native String getFileXxHash(String path); 
}
