/*
 * Stand-in for the natives of the host reader app's text library behind CldWrapper: a Robolectric
 * shadow that does the pronunciation replacement engine's work. initExtractorNative loads
 * <configDir>/replace-<lang>.txt, getReplacementNative hands out its rules one row at a time
 * ({"type flags", pattern, replacement}, then null), applyReplacementNative applies one rule to a
 * text and stripTagsTrimNative removes markup tags and trims.
 */
package com.weldabex.stubs;

import com.weldabex.TtsSetup.CldWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(CldWrapper.class)
public class ShadowCldWrapper {
    /** One line of a rules file: an optional kind mark, two quoted texts ("" inside), optional flags. */
    private static final Pattern RULE = Pattern.compile("^([\\^*]?)\"((?:[^\"]|\"\")*)\" \"((?:[^\"]|\"\")*)\"(?: (\\d+))?$");
    private static final List<String[]> rules = new ArrayList<>();

    /** As the app calls it: the config folder and the language of the rules to load. */
    @Implementation
    protected static void initExtractorNative(String configDir, String lang, int format,
                                              String assetsDirPath, int ttsLibDir) {
        rules.clear();
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(configDir, "replace-" + lang + ".txt"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        for (String line : lines) {
            Matcher m = RULE.matcher(line);
            if (!m.matches())
                continue;
            String type = "^".equals(m.group(1)) ? "0" : "*".equals(m.group(1)) ? "2" : "1";
            String flags = m.group(4) == null ? "0" : m.group(4);
            rules.add(new String[] {type + " " + flags, m.group(2).replace("\"\"", "\""),
                    m.group(3).replace("\"\"", "\"")});
        }
    }

    @Implementation
    protected static String[] getReplacementNative(int step) {
        return step >= 0 && step < rules.size() ? rules.get(step) : null;
    }

    /** Type 0 replaces the exact text, 1 the text in any case, 2 a regex. */
    @Implementation
    protected static String applyReplacementNative(String str, int type, String search, String replace) {
        if (type == 2)
            return str.replaceAll(search, replace);
        int flags = type == 1 ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
        return Pattern.compile(Pattern.quote(search), flags).matcher(str).replaceAll(Matcher.quoteReplacement(replace));
    }

    @Implementation
    protected static String stripTagsTrimNative(String str) {
        return str.replaceAll("<[^>]*>", "").trim();
    }
}
