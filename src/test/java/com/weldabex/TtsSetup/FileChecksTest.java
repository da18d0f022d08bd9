/*
 * Tests reading a file's first line and computing a file's MD5 digest as uppercase hex on
 * temporary files. Both give an empty string rather than an error when there is no file, and the
 * line reader also does so for an empty file.
 */
package com.weldabex.TtsSetup;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileChecksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readFirstLineGivesTheFirstLineOrNothing() throws IOException {
        File f = tmp.newFile("lines.txt");
        // The first line ends in CRLF, so the expected value shows that the carriage return is
        // dropped too.
        Files.write(f.toPath(), "!pdf: /a.pdf\r\n[0,0][1,1]\n".getBytes());
        assertEquals("!pdf: /a.pdf", FileUtils.readFirstLine(f.getPath()));
        assertEquals("", FileUtils.readFirstLine(tmp.newFile("empty.txt")));
        assertEquals("", FileUtils.readFirstLine(new File(tmp.getRoot(), "missing.txt")));
    }

    @Test
    public void computeMd5KeepsLeadingZerosAndAnswersNothingForNoFile() throws IOException {
        File f = tmp.newFile("a.txt");
        Files.write(f.toPath(), "a".getBytes());
        // The expected digest starts with a zero, which a hex conversion that drops leading zeros
        // would lose.
        assertEquals("0CC175B9C0F1B6A831C399E269772661", CldWrapper.computeMd5(f.getPath()));
        assertEquals("", CldWrapper.computeMd5(null));
        assertEquals("", CldWrapper.computeMd5(new File(tmp.getRoot(), "missing.pdf").getPath()));
    }
}
