/*
 * Stand-in for the host reader app (package com.weldabex.avar), which starts this plug-in. It
 * installs the host package in Robolectric's PackageManager, answers the plug-in's getPaths
 * request, and starts the crop screen with a PDF. It never sets PDF_CROP_FULL: an unpaid host.
 *
 * Run as the README's start command (HostApp#crop): with -Dpdf=FILE it opens FILE for cropping,
 * prints the page count, saves a PNG of the screen (-Dpng=FILE, target/crop-screen.png by default),
 * finishes the crop and prints the crop file and its lines; without a PDF it starts the launcher
 * screen. HostApp#voices is the TtsSetup library's example: with two TTS engines registered it opens
 * the voice selector for -Dlang (eng by default), takes the voice it offers and prints the selection.
 */
package com.weldabex.avar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.Spinner;

import com.weldabex.TtsSetup.VoiceSelectorActivity;

import com.weldabex.avarPdf.CustomIntSlider;
import com.weldabex.avarPdf.MainActivity;
import com.weldabex.avarPdf.R;
import com.weldabex.avarPdf.StartupActivity;
import com.weldabex.stubs.ShadowTtsEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostApp {
    public static final String PACKAGE = "com.weldabex.avar";
    /** Where the gcc-built stand-in of the host's native library is. */
    public static final File NATIVE_LIBS = new File("target/native").getAbsoluteFile();

    public static void install(int versionCode) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = PACKAGE;
        pi.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /** Starts the crop screen as the host does; licenceLevel null leaves PDF_CROP_FULL out. */
    public static ActivityController<MainActivity> startCrop(String pdf, Integer licenceLevel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (pdf != null)
            intent.putExtra("PDF_FILE_NAME", pdf);
        if (licenceLevel != null)
            intent.putExtra("PDF_CROP_FULL", licenceLevel);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Answers the plug-in's getPaths request (with the paths, or without them as a broken host
     * does) while the plug-in is paused behind it, then resumes it and lets it lay out.
     */
    public static void answerGetPaths(ActivityController<? extends Activity> controller, boolean withPaths) {
        Activity activity = controller.get();
        Intent request = shadowOf(activity).getNextStartedActivity();
        if (request == null || !(PACKAGE + ".CMD").equals(request.getAction())
                || !"getPaths".equals(request.getStringExtra("COMMAND")))
            throw new IllegalStateException("no getPaths request: " + request);
        Intent reply = new Intent();
        if (withPaths) {
            File external = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avar-files");
            external.mkdirs();
            reply.putExtra("NATIVE_LIBS", NATIVE_LIBS.getPath());
            reply.putExtra("EXTERNAL_FILES", external.getPath());
            String pdf = activity.getIntent().getStringExtra("PDF_FILE_NAME");
            reply.putExtra("DEFAULT_PATH", pdf == null ? external.getPath() : new File(pdf).getParent());
        }
        controller.pause();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, reply);
        controller.resume();
        idleUntil(() -> true);
    }

    /** Runs the main looper, its clock 10 ms a step, until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void voices() {
        ShadowTtsEngine.register("com.example.alpha", "Alpha TTS",
                new Voice("alpha-us", Locale.US, 400, Voice.LATENCY_NORMAL, false, new HashSet<>()),
                new Voice("alpha-de", Locale.GERMANY, 300, Voice.LATENCY_NORMAL, false, new HashSet<>()));
        ShadowTtsEngine.register("com.example.beta", "Beta Voices",
                new Voice("beta-gb", Locale.UK, 500, Voice.LATENCY_NORMAL, false, new HashSet<>()),
                new Voice("beta-fr", Locale.FRANCE, 400, Voice.LATENCY_NORMAL, false, new HashSet<>()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceSelectorActivity.class)
                .putExtra("com.weldabex.TtsSetup.INIT_LANG", System.getProperty("lang", "eng"));
        VoiceSelectorActivity selector = Robolectric.buildActivity(VoiceSelectorActivity.class, intent).setup().get();
        idleUntil(() -> selector.findViewById(com.weldabex.TtsSetup.R.id.main).getVisibility() == View.VISIBLE);
        Spinner voices = selector.findViewById(com.weldabex.TtsSetup.R.id.voices);
        for (int i = 0; i < voices.getCount(); i++)
            System.out.println((i == voices.getSelectedItemPosition() ? "* " : "  ") + voices.getItemAtPosition(i));
        selector.findViewById(com.weldabex.TtsSetup.R.id.ok_button).performClick();
        Intent result = shadowOf(selector).getResultIntent();
        System.out.println("Selected engine: " + result.getStringExtra("com.weldabex.TtsSetup.SELECTED_ENGINE"));
        System.out.println("Selected voice:  " + result.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_NAME")
                + " (" + result.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC") + ")");
    }

    @Test
    public void crop() throws IOException {
        String pdf = System.getProperty("pdf", "");
        if (pdf.isEmpty()) {
            Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
            System.out.println("Launcher started: " + shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
            return;
        }
        install(8060200);
        ActivityController<MainActivity> controller = startCrop(new File(pdf).getAbsolutePath(), null);
        answerGetPaths(controller, true);
        MainActivity activity = controller.get();
        System.out.println("Page count: " + ((CustomIntSlider) activity.findViewById(R.id.page_turner)).getMax());

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File(System.getProperty("png", "target/crop-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());

        activity.onBackPressed();
        String cropFile = shadowOf(activity).getResultIntent().getStringExtra("PDF_CROP_FILE");
        System.out.println("Result: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "OK" : "cancelled"));
        System.out.println("Crop file: " + cropFile);
        for (String line : Files.readAllLines(new File(cropFile).toPath()))
            System.out.println("  " + line);
    }
}
