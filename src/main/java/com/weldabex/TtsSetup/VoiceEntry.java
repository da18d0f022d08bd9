package com.weldabex.TtsSetup;

import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

/** One voice of an engine: made from a Voice, or from a locale when the engine lists no voices. */
public class VoiceEntry {
    private final String name;
    private final Locale locale;
    private final int priority;
    private final int quality;
    private final boolean networkRequired;
    private final Set<String> features;
    private final Voice voice;

    public VoiceEntry(String name, Locale locale, int priority, int quality, boolean networkRequired,
                      Set<String> features) {
        this.name = name;
        this.locale = locale;
        this.priority = priority;
        this.quality = quality;
        this.networkRequired = networkRequired;
        this.features = features;
        this.voice = null;
    }

    public VoiceEntry(Voice v) {
        name = v.getName();
        locale = v.getLocale();
        priority = v.getQuality();
        quality = v.getQuality();
        networkRequired = v.isNetworkConnectionRequired();
        features = v.getFeatures();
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
