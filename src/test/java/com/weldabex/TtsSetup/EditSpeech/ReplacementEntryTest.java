/*
 * Checks whole-word matching of a replacement entry for its three types: exact text, text in any
 * case, and a regular expression. A key followed by more letters does not match.
 */
package com.weldabex.TtsSetup.EditSpeech;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReplacementEntryTest {
    @Test
    public void matchesTheWholeWordByType() {
        ReplacementEntry exact = new ReplacementEntry(0, "Dr.", "Doctor");
        assertTrue(exact.matches("Dr."));
        assertFalse(exact.matches("dr."));
        assertFalse(exact.matches("Dr.s"));
        ReplacementEntry anyCase = new ReplacementEntry("1", "Dr.", "Doctor");
        assertTrue(anyCase.matches("DR."));
        ReplacementEntry regex = new ReplacementEntry("2 0", "(?i)\\b\\Qkm\\E\\b", "kilometres");
        assertTrue(regex.matches("KM"));
        assertFalse(regex.matches("kms"));
        // A pattern that cannot compile gives no match instead of throwing.
        assertFalse(new ReplacementEntry(2, "(km", "x").matches("(km"));
    }
}
