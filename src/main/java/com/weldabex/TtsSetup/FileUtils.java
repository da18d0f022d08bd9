/*
 * Reads only the first line of a text file, without its line terminator, and returns an empty
 * string when the file is empty or cannot be read; the String overload wraps the name in a File.
 */
package com.weldabex.TtsSetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {
    public static String readFirstLine(File f) {
        String retv = "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(f));
            StringBuilder text = new StringBuilder("");
            String line = br.readLine();
            if (line != null) {
                text.append(line);
            }
            br.close();
            retv = text.toString();
        }  catch (IOException e) {}

        return retv;
    }

    public static String readFirstLine(String fileName) {
        return readFirstLine(new File(fileName));
    }
}
