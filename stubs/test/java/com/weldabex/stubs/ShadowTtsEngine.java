/*
 * Stand-in for the device's text-to-speech engines: registers engine packages and their TTS
 * services in Robolectric's PackageManager, and extends Robolectric's ShadowTextToSpeech so that
 * each TextToSpeech instance answers for the engine it was made for: it reports onInit (SUCCESS for
 * a registered engine, ERROR otherwise) once bound, and lists that engine's voices.
 */
package com.weldabex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@Implements(TextToSpeech.class)
public class ShadowTtsEngine extends ShadowTextToSpeech {
    /** How long binding to an engine's service takes. */
    private static final long BIND_MILLIS = 100;
    private static final Map<String, Set<Voice>> engines = new LinkedHashMap<>();

    @RealObject
    private TextToSpeech realTts;

    /** Installs an engine package with a TTS service, and the voices it offers. */
    public static void register(String packageName, String label, Voice... voices) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = packageName;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.applicationInfo = ai;
        ServiceInfo si = new ServiceInfo();
        si.packageName = packageName;
        si.name = packageName + ".TtsService";
        si.applicationInfo = ai;
        si.nonLocalizedLabel = label;
        pi.services = new ServiceInfo[] {si};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = si;
        ri.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), ri);
        engines.put(packageName, new HashSet<>(Arrays.asList(voices)));
    }

    @Resetter
    public static void reset() {
        engines.clear();
        ShadowTextToSpeech.reset();
    }

    private String engine() {
        String name = ReflectionHelpers.getField(realTts, "mRequestedEngine");
        if (name == null && !engines.isEmpty())
            name = engines.keySet().iterator().next();
        return name;
    }

    @Implementation
    @Override
    protected int initTts() {
        // Android falls back to the default engine when the requested one is missing; this stub
        // reports ERROR.
        final boolean known = engines.containsKey(engine());
        final TextToSpeech.OnInitListener listener = ReflectionHelpers.getField(realTts, "mInitListener");
        if (listener != null) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> listener.onInit(known ? TextToSpeech.SUCCESS : TextToSpeech.ERROR), BIND_MILLIS);
        }
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    @Override
    protected Set<Voice> getVoices() {
        Set<Voice> voices = engines.get(engine());
        // Android gives null when no engine is bound; this stub gives an empty set.
        return voices == null ? new HashSet<>() : new HashSet<>(voices);
    }
}
