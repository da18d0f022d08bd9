/*
 * Tests the voice picker end to end against fake TTS engines. It covers the scan of languages and
 * voices, choosing and remembering a voice, automatic choice, sample speech, the network-voice
 * prompt, the system voice manager, alternative languages and opening the speech editor. The
 * scan's results and TtsSettings' caches are static, so each test resets them before registering
 * engines. Helpers start the activity and idle until it either finishes or shows its main panel,
 * then read or change spinners by their item text.
 */
package com.weldabex.TtsSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.weldabex.TtsSetup.EditSpeech.EditSpeechActivity;
import com.weldabex.avar.HostApp;
import com.weldabex.stubs.ShadowTtsEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VoiceSelectorActivityTest {
    /**
     * Intent extra naming the language the picker opens with, given as a three-letter code or, in
     * one test, a two-letter one.
     */
    static final String INIT_LANG = "com.weldabex.TtsSetup.INIT_LANG";
    /**
     * Spinner label of Beta's US voice, the highest-quality English voice registered.
     */
    static final String BETA_US = "Beta, United States, beta-us";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Makes a voice with normal latency and no features; quality and the network flag are what the
     * tests vary.
     */
    static Voice voice(String name, Locale loc, int quality, boolean network) {
        return new Voice(name, loc, quality, Voice.LATENCY_NORMAL, network, new HashSet<String>());
    }

    /** Two engines; the scan state and TtsSettings' caches are static, so each test starts them anew. */
    @Before
    public void registerEngines() {
        VoiceSelectorActivity.clearLanguages();
        // Names of TtsSettings' static caches; nulling them drops whatever an earlier test loaded.
        for (String cache : new String[] {"altLangs", "langSubstitutions", "dataDir"})
            ReflectionHelpers.setStaticField(TtsSettings.class, cache, null);
        // Alpha offers two English voices, a German one and a network-only French one; Beta offers
        // a higher-quality US voice and a Dutch one. The package names are what the result intents
        // carry.
        ShadowTtsEngine.register("com.example.alpha", "Alpha TTS",
                voice("alpha-us", Locale.US, 400, false), voice("alpha-gb", Locale.UK, 300, false),
                voice("alpha-de", Locale.GERMANY, 300, false), voice("alpha-fr", Locale.FRANCE, 300, true));
        ShadowTtsEngine.register("com.example.beta", "Beta Voices",
                voice("beta-us", Locale.US, 500, false), voice("beta-nl", new Locale("nl", "NL"), 300, false));
    }

    static ActivityController<VoiceSelectorActivity> start(Intent i) {
        ActivityController<VoiceSelectorActivity> c = Robolectric.buildActivity(VoiceSelectorActivity.class, i).setup();
        // Waiting covers both outcomes: auto-selection finishes the activity, and otherwise the
        // main panel appears.
        HostApp.idleUntil(() -> c.get().isFinishing() || c.get().findViewById(R.id.main).getVisibility() == View.VISIBLE);
        return c;
    }

    static VoiceSelectorActivity startFor(String lang) {
        return start(new Intent().putExtra(INIT_LANG, lang)).get();
    }

    static List<String> items(Activity a, int spinnerId) {
        List<String> l = new ArrayList<>();
        Adapter ad = ((Spinner) a.findViewById(spinnerId)).getAdapter();
        for (int i = 0; i < ad.getCount(); i++)
            l.add(ad.getItem(i).toString());
        return l;
    }

    static String selected(Activity a, int spinnerId) {
        return String.valueOf(((Spinner) a.findViewById(spinnerId)).getSelectedItem());
    }

    static void select(Activity a, int spinnerId, String item) {
        ((Spinner) a.findViewById(spinnerId)).setSelection(items(a, spinnerId).indexOf(item));
        HostApp.idleUntil(() -> true);
    }

    static String lastSpoken(Activity a) {
        // The engine client is private, so it is read by reflection, and its shadow gives the last
        // spoken text.
        TextToSpeech tts = ReflectionHelpers.getField(a, "tts");
        return ((ShadowTextToSpeech) Shadow.extract(tts)).getLastSpokenText();
    }

    static void answer(boolean yes) {
        // Presses yes or no on whichever alert dialog opened last.
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dlg.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        HostApp.idleUntil(() -> true);
    }

    @Test
    public void theScanListsEachLanguageOnceAndItsLocalVoices() {
        VoiceSelectorActivity a = startFor("eng");
        // Languages are expected to be sorted case-insensitively by display name in the default
        // locale.
        List<String> langs = items(a, R.id.languages);
        List<String> expected = new ArrayList<>();
        // English appears once though both engines offer it; French is absent because its only
        // voice is network-only.
        for (String code : new String[] {"eng", "deu", "nld"})
            expected.add(new Locale(code).getDisplayLanguage());
        expected.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(expected, langs);
        // Only English voices are listed, compared as a set since their order is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("Alpha, United States, alpha-us", "Alpha, United Kingdom, alpha-gb", BETA_US)),
                new HashSet<>(items(a, R.id.voices)));
        // beta-us is preselected; its quality of 500 beats 400 and 300.
        assertEquals(BETA_US, selected(a, R.id.voices));
    }

    @Test
    public void okReturnsAndRemembersTheVoiceCancelReturnsNothing() {
        VoiceSelectorActivity a = startFor("eng");
        // Picks a voice other than the preselected one, so the remembered choice is visible on the
        // next start.
        select(a, R.id.voices, "Alpha, United Kingdom, alpha-gb");
        a.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("com.example.alpha", r.getStringExtra("com.weldabex.TtsSetup.SELECTED_ENGINE"));
        assertEquals("en_GB", r.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC"));
        assertEquals("alpha-gb", r.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_NAME"));
        // The preference joins locale, engine package and voice name with bars, stored under the
        // language code.
        assertEquals("en_GB|com.example.alpha|alpha-gb", TtsSettings.getPref("eng"));

        VoiceSelectorActivity again = startFor("eng");
        // The remembered voice wins over the higher-quality beta-us.
        assertEquals("Alpha, United Kingdom, alpha-gb", selected(again, R.id.voices));
        again.findViewById(R.id.cancel_button).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void autoSelectReturnsTheBestVoiceOrTheLanguageAsMissing() {
        Intent i = new Intent().putExtra(INIT_LANG, "eng").putExtra("com.weldabex.TtsSetup.INIT_AUTOSEL", true);
        ActivityController<VoiceSelectorActivity> c = start(i);
        // With auto-selection, the activity finishes at once, picking the best English voice.
        assertTrue(c.get().isFinishing());
        assertEquals("beta-us", shadowOf(c.get()).getResultIntent().getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_NAME"));
        // The first activity is taken down before the next one starts.
        c.pause().stop().destroy();

        i = new Intent().putExtra(INIT_LANG, "ita").putExtra("com.weldabex.TtsSetup.INIT_AUTOSEL", true);
        VoiceSelectorActivity none = start(i).get();
        assertEquals(Activity.RESULT_OK, shadowOf(none).getResultCode());
        // No voice exists for Italian, yet the result is OK, with the code followed by n/a in
        // place of a country.
        assertEquals("ita_n/a", shadowOf(none).getResultIntent().getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC"));
    }

    @Test
    public void pickingAVoiceSpeaksItsSampleOrAsksTheEngineForOne() {
        VoiceSelectorActivity a = startFor("eng");
        // The preselected English voice speaks a built-in sentence.
        HostApp.idleUntil(() -> "This is how this voice sounds.".equals(lastSpoken(a)));

        // Dutch has only Beta's voice, and for it the engine is asked for sample text through an
        // activity result.
        select(a, R.id.languages, new Locale("nld").getDisplayLanguage());
        assertEquals("Beta, Netherlands, beta-nl", selected(a, R.id.voices));
        HostApp.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT, ask.getAction());
        assertEquals("com.example.beta", ask.getPackage());
        // The sampleText returned by the engine is what gets spoken.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("sampleText", "Zo klinkt het."));
        assertEquals("Zo klinkt het.", lastSpoken(a));
    }

    @Test
    public void networkVoicesAreAskedForFirst() {
        VoiceSelectorActivity a = startFor("eng");
        CheckBox net = a.findViewById(R.id.net_voices);
        // Turning network voices on first asks for confirmation; No leaves the box unchecked.
        net.performClick();
        answer(false);
        assertFalse(net.isChecked());

        net.performClick();
        // Yes stores UseNetVoices in the atVoice preferences and rescans, after which French shows
        // up.
        answer(true);
        assertTrue(a.getSharedPreferences("atVoice", 0).getBoolean("UseNetVoices", false));
        HostApp.idleUntil(() -> a.findViewById(R.id.main).getVisibility() == View.VISIBLE);
        assertTrue(items(a, R.id.languages).contains(new Locale("fra").getDisplayLanguage()));
    }

    @Test
    public void theSystemVoiceManagerOpensTtsSettingsAndReturns() {
        VoiceSelectorActivity a = startFor("eng");
        // Choosing the system voice manager swaps the manager view for the settings panel.
        select(a, R.id.sel_vmanager, a.getString(R.string.hts_vmgr_system));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tts_setting_panel).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.vmanager).getVisibility());
        a.findViewById(R.id.sys_settings_btn).performClick();
        // The settings button opens Android's TTS settings screen; Return then closes the picker.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.return_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aLanguageWithoutVoicesSelectsItsFirstAlternative() throws IOException {
        // Gamma adds Bokmål and Danish voices, but none for Nynorsk, the requested language.
        ShadowTtsEngine.register("com.example.gamma", "Gamma",
                voice("gamma-nb", new Locale("nb", "NO"), 300, false), voice("gamma-da", new Locale("da", "DK"), 300, false));
        // Without a config folder, the first alternative is expected to be Bokmål.
        assertEquals(new Locale("nob").getDisplayLanguage(), selected(startFor("nn"), R.id.languages));

        // The scan and the alternative-language cache are cleared so that the config file below is
        // used.
        VoiceSelectorActivity.clearLanguages();
        ReflectionHelpers.setStaticField(TtsSettings.class, "altLangs", null);
        File cfg = tmp.newFolder("cfg");
        // AltLangs.txt lists nno followed by dan; with it, the picker settles on Danish instead.
        Files.write(new File(cfg, "AltLangs.txt").toPath(), "nno, dan\n".getBytes());
        // The config folder reaches the picker through the CONFIG_DIR extra.
        Intent i = new Intent().putExtra(INIT_LANG, "nn").putExtra("com.weldabex.TtsSetup.CONFIG_DIR", cfg.getPath());
        assertEquals(new Locale("dan").getDisplayLanguage(), selected(start(i).get(), R.id.languages));
    }

    @Test
    public void editSpeechOpensTheEditorWithTheChosenVoice() {
        // The config path need not exist; the test only checks that it is passed on.
        Intent i = new Intent().putExtra(INIT_LANG, "eng").putExtra("com.weldabex.TtsSetup.CONFIG_DIR", "/cfg");
        VoiceSelectorActivity a = start(i).get();
        a.findViewById(R.id.edit_speech_btn).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        // The editor gets the preselected voice and the same config folder, through the same
        // extras the picker returns.
        assertEquals(EditSpeechActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("com.example.beta", edit.getStringExtra("com.weldabex.TtsSetup.SELECTED_ENGINE"));
        assertEquals("en_US", edit.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC"));
        assertEquals("beta-us", edit.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_NAME"));
        assertEquals("/cfg", edit.getStringExtra("com.weldabex.TtsSetup.CONFIG_DIR"));
    }
}
