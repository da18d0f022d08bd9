/*
 * Robolectric tests of the voice install screen reached from the voice selector. Two fake engines
 * are registered before each test, each with one US English voice of a different quality, and the
 * screen is opened through the selector's add button so it gets the same intent as in the app. The
 * tests check the engine list and quality text, the install intent sent to the chosen engine, the
 * extra confirmation for the second engine, the refusal on a manufacturer where installs are not
 * allowed, the layout with no engine at all, and the browser fallback for the search.
 */
package com.weldabex.TtsSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldabex.avar.HostApp;
import com.weldabex.stubs.ShadowTtsEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AddVoiceActivityTest {
    /**
     * The action the install intent must carry, spelled out so the check does not rest on the
     * app's own constant.
     */
    private static final String INSTALL = "android.speech.tts.engine.INSTALL_TTS_DATA";

    @Before
    public void registerEngines() {
        // Resets the selector's static language state before the engines of this test are
        // registered.
        VoiceSelectorActivity.clearLanguages();
        ShadowTtsEngine.register("com.example.alpha", "Alpha TTS",
                VoiceSelectorActivityTest.voice("alpha-us", Locale.US, 300, false));
        ShadowTtsEngine.register("com.svox.pico", "Pico TTS",
                VoiceSelectorActivityTest.voice("pico-us", Locale.US, 200, false));
    }

    /** Opens the voice install screen as the voice selector does, after its scan. */
    private static AddVoiceActivity openFromSelector() {
        VoiceSelectorActivity sel = VoiceSelectorActivityTest.startFor("eng");
        sel.findViewById(R.id.add_lang_btn).performClick();
        // The intent the selector would have started, replayed into a freshly built
        // AddVoiceActivity.
        Intent i = shadowOf(sel).getNextStartedActivity();
        return Robolectric.buildActivity(AddVoiceActivity.class, i).setup().get();
    }

    private static void choose(AddVoiceActivity a, int engine) {
        ((Spinner) a.findViewById(R.id.tts_engines)).setSelection(engine);
        // Lets queued work after the selection run before the test reads the screen.
        HostApp.idleUntil(() -> true);
    }

    @Test
    public void listsEnginesWithTheirQualityAndAsksTheChosenOneToInstall() {
        AddVoiceActivity a = openFromSelector();
        Spinner sp = a.findViewById(R.id.tts_engines);
        assertEquals("Alpha TTS", sp.getAdapter().getItem(0));
        assertEquals("Pico TTS", sp.getAdapter().getItem(1));
        choose(a, 0);
        assertEquals("Quality: Good", ((TextView) a.findViewById(R.id.eng_quality)).getText().toString());
        // For the first engine no question is asked: the install intent goes out at once,
        // addressed to its package.
        a.findViewById(R.id.add_voice).performClick();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(INSTALL, install.getAction());
        assertEquals("com.example.alpha", install.getPackage());
    }

    @Test
    public void picoAsksFirstAndAnAmazonDeviceOnlyTellsTheFirstSentence() {
        AddVoiceActivity a = openFromSelector();
        choose(a, 1);
        assertEquals("Quality: Fair", ((TextView) a.findViewById(R.id.eng_quality)).getText().toString());
        // The second engine asks first through a dialog, so the click starts nothing until its
        // positive button is pressed.
        a.findViewById(R.id.add_voice).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostApp.idleUntil(() -> true);
        assertEquals("com.svox.pico", shadowOf(a).getNextStartedActivity().getPackage());

        // With this manufacturer AppHelper.isInstallAllowed is false, so the button only shows a
        // toast and starts nothing.
        ShadowBuild.setManufacturer("Amazon");
        a.findViewById(R.id.add_voice).performClick();
        assertEquals("This engine installs its voices itself.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void withNoEngineOnlyTheSearchPromptAndButtonShow() {
        Intent service = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.removeResolveInfosForIntent(service, "com.example.alpha");
        pm.removeResolveInfosForIntent(service, "com.svox.pico");
        // With both engines gone the selector finishes at once, and the install screen built
        // without an intent shows only the search prompt and button.
        assertTrue(VoiceSelectorActivityTest.startFor("eng").isFinishing());
        AddVoiceActivity a = Robolectric.buildActivity(AddVoiceActivity.class).setup().get();
        assertFalse(a.findViewById(R.id.add_voice).isShown());
        assertTrue(a.findViewById(R.id.hts_engsearch_prompt).isShown());
        assertTrue(a.findViewById(R.id.eng_search).isShown());
    }

    @Test
    public void searchOpensTheSetupPageInTheBuiltInBrowserWhenNoneAnswers() {
        AddVoiceActivity a = openFromSelector();
        // Makes startActivity fail for intents no activity resolves, so the search has to fall
        // back to the app's own browser screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.eng_search).performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(SimpleBrowserActivity.class.getName(), browser.getComponent().getClassName());
        // Only the page name and the language parameter are checked, not the full address.
        assertTrue(browser.getStringExtra("url").contains("tts_setup.html?hl="));
    }
}
