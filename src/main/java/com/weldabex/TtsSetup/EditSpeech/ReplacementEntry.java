package com.weldabex.TtsSetup.EditSpeech;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One pronunciation rule: type 0 matches the exact text, 1 the text in any case, 2 a regex. Flag
 * bit 1 marks a disabled rule.
 */
public class ReplacementEntry {
    static final int FLAG_DISABLED = 1;

    public String pattern;
    public String replacement;
    private int type;
    private int flags = 0;

    /** From one native row: the type, optionally followed by a space and the flags, then the texts. */
    public ReplacementEntry(String typeAndFlags, String pattern, String replacement) {
        // After the trim, whitespace runs split the fields: "2 1" gives type 2 and flags 1, and
        // "0" leaves flags at 0. A non-number throws NumberFormatException.
        String[] tf = typeAndFlags.trim().split("\\s+");
        this.type = Integer.parseInt(tf[0]);
        if (tf.length > 1)
            this.flags = Integer.parseInt(tf[1]);
        this.pattern = pattern;
        this.replacement = replacement;
    }

    /**
     * Flags stay 0 here, so a rule made this way starts enabled.
     */
    public ReplacementEntry(int type, String pattern, String replacement) {
        this.type = type;
        this.pattern = pattern;
        this.replacement = replacement;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isEnabled() {
        return (flags & FLAG_DISABLED) == 0;
    }

    public void setEnabled(boolean enabled) {
        // Only the disabled bit changes; other flag bits are kept as they were read.
        flags = enabled ? flags & ~FLAG_DISABLED : flags | FLAG_DISABLED;
    }

    /** The whole word matches the pattern by its type; a bad regex matches nothing. */
    public boolean matches(String word) {
        if (type == 0)
            return pattern.equals(word);
        if (type == 1)
            return pattern.equalsIgnoreCase(word);
        // Any type other than 0 or 1 is taken as a regex, and the pattern is compiled again on
        // every call.
        try {
            // matches() needs the whole word, so pattern "km" does not match "kms".
            return Pattern.compile(pattern).matcher(word).matches();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }
}
