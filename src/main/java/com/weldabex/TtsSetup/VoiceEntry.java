package com.weldabex.TtsSetup;

import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

/**
 * One voice of an engine: made from a Voice (its quality is its priority), or from a locale when the
 * engine lists no voices.
 */
public class VoiceEntry {
    private final String name;
    private final Locale locale;
    private final int priority;
    private final Voice voice;

    /**
     * Locale-only entry: getVoice returns null for it.
     */
    public VoiceEntry(String name, Locale locale, int priority, int quality, boolean networkRequired,
                      Set<String> features) {
        this.name = name;
        this.locale = locale;
        this.priority = priority;
        this.voice = null;
    }

    public VoiceEntry(Voice v) {
        name = v.getName();
        locale = v.getLocale();
        priority = v.getQuality();
        // getVoice is non-null only for entries made from a Voice.
        voice = v;
    }

    public String getName() {
        return name;
    }

    public Locale getLocale() {
        return locale;
    }

    public int getPriority() {
        return priority;
    }

    public Voice getVoice() {
        return voice;
    }
}
