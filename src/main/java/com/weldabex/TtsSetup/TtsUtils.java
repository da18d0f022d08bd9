/*
 * Small wrappers around the platform TextToSpeech API: finding installed engines, creating and
 * shutting down an engine, speaking, choosing a voice and checking that an engine package can be
 * used. createTts returns before the engine is ready; the listener passed to it is told later, and
 * speak and setVoice act on the engine only after that. createTts and checkEngine turn failures
 * into null or false instead of throwing.
 */
package com.weldabex.TtsSetup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TtsUtils {

    /** The installed TTS engines, or null when the PackageManager gives no answer. */
    public static List<TextToSpeech.EngineInfo> listEngines(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // Any service that answers the TTS service intent counts as an engine.
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0);
        if (services == null)
            return null;
        List<TextToSpeech.EngineInfo> engines = new ArrayList<TextToSpeech.EngineInfo>();
        for (ResolveInfo ri : services) {
            // Entries without service details are skipped, so the list can be shorter than the
            // query result.
            if (ri.serviceInfo == null)
                continue;
            TextToSpeech.EngineInfo ei = new TextToSpeech.EngineInfo();
            ei.name = ri.serviceInfo.packageName;
            CharSequence label = ri.loadLabel(pm);
            // Falls back to the package name when the engine has no label.
            ei.label = label == null ? ei.name : label.toString();
            ei.icon = ri.getIconResource();
            ei.priority = ri.priority;
            engines.add(ei);
        }
        return engines;
    }

    /** A null engine means the default one; null when it can't be made. */
    public static TextToSpeech createTts(Context ctx, TextToSpeech.OnInitListener listener, String engine) {
        // An exception from either constructor is logged and gives null instead of reaching the
        // caller.
        try {
            if (engine == null)
                return new TextToSpeech(ctx, listener);
            return new TextToSpeech(ctx, listener, engine);
        } catch (Exception e) {
            AppLog.error("createTts(" + engine + "): " + e);
            return null;
        }
    }

    public static void shutdown(TextToSpeech tts) {
        if (tts != null)
            tts.shutdown();
    }

    public static int speak(TextToSpeech tts, String text, int queueMode, Bundle params) {
        // Every utterance carries the same id, so progress callbacks cannot tell two calls apart.
        return tts.speak(text, queueMode, params, "TtsSetup");
    }

    /** Sets the named voice if the engine has it, else the locale. */
    public static void setVoice(TextToSpeech tts, Locale locale, String voiceName) {
        Set<Voice> voices = tts.getVoices();
        // Falls through to setLanguage when no name is given, the engine lists no voices, or no
        // voice has exactly that name.
        if (voiceName != null && voices != null) {
            for (Voice v : voices) {
                if (voiceName.equals(v.getName())) {
                    tts.setVoice(v);
                    return;
                }
            }
        }
        tts.setLanguage(locale);
    }

    /** True when the engine package is installed and enabled; else, unless quiet, tells the user. */
    public static boolean checkEngine(Activity activity, String engine, boolean quiet) {
        boolean ok;
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(engine, 0);
            // An installed but disabled package counts as unavailable.
            ok = ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            ok = false;
        }
        if (!ok && !quiet)
            AppLog.showMessage(activity, activity.getString(R.string.hts_engine_unavailable, engine));
        return ok;
    }
}
