/*
 * Robolectric tests of the pronunciation rule editor, each starting it as the voice selector would
 * for an English voice of one fake engine, against a temporary config folder that holds a rules
 * file. The tests drive the screen through its buttons, list, menu and dialogs, then read back
 * both the list adapter and the rules file on disk, so they cover the file format in both
 * directions. Helpers shorten the common steps: reading list rows and patterns, answering the
 * latest dialog, filling and saving the edit form, reading the last spoken text and walking the
 * folder chooser. Background work is waited for with HostApp.idleUntil after each step that starts
 * it.
 */
package com.weldabex.TtsSetup.EditSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.speech.tts.TextToSpeech;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldabex.TtsSetup.AppHelper;
import com.weldabex.TtsSetup.GenericFileDialog;
import com.weldabex.TtsSetup.R;
import com.weldabex.TtsSetup.VoiceSelectorActivity;
import com.weldabex.avar.HostApp;
import com.weldabex.stubs.ShadowTtsEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EditSpeechActivityTest {
    /**
     * Prefix of the intent extra keys used by the editor and the voice selector.
     */
    private static final String P = "com.weldabex.TtsSetup.";
    /**
     * Four rows of the rules file: each holds a pattern and a replacement in double quotes, a
     * quote inside a text is doubled (so the last pattern reads back as say "hi"), a row may start
     * with ^ or *, and a trailing 1 marks the km rule as disabled; the * row reads back as type 2.
     */
    static final String RULES = "^\"Dr.\" \"Doctor\"\n\"st\" \"street\"\n*\"\\bkm\\b\" \"kilometres\" 1\n"
            + "\"say \"\"hi\"\"\" \"hello\"\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File cfg;
    private ActivityController<EditSpeechActivity> controller;

    @Before
    public void setUp() throws IOException {
        // Registers the engine that start names as SELECTED_ENGINE.
        ShadowTtsEngine.register("com.example.alpha", "Alpha TTS");
        cfg = tmp.newFolder("cfg");
        // The file is named after the voice's three-letter language, so an en_US voice reads
        // replace-eng.txt.
        Files.write(new File(cfg, "replace-eng.txt").toPath(), RULES.getBytes("UTF-8"));
    }

    /** Starts the editor as the voice selector does, for an English voice. */
    private EditSpeechActivity start(String... extras) {
        Intent i = new Intent().putExtra(P + "SELECTED_ENGINE", "com.example.alpha")
                .putExtra(P + "SELECTED_VOICE_LOC", "en_US").putExtra(P + "SELECTED_VOICE_NAME", "alpha-us")
                .putExtra(P + "CONFIG_DIR", cfg.getPath());
        // extras holds keys and values alternately, e.g. start("editWord", "Mrs").
        for (int k = 0; k < extras.length; k += 2)
            i.putExtra(extras[k], extras[k + 1]);
        // setup runs the activity up to resumed; the controller is kept so a test can pause it
        // later.
        controller = Robolectric.buildActivity(EditSpeechActivity.class, i).setup();
        // Waits out the background loading of the rules.
        HostApp.idleUntil(() -> true);
        return controller.get();
    }

    private static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    private static ReplacementEntry entry(Activity a, int pos) {
        // Adapter items are the ReplacementEntry objects themselves, so tests can read their
        // fields and enabled state.
        return (ReplacementEntry) list(a).getAdapter().getItem(pos);
    }

    private static String patterns(Activity a) {
        // Joins every pattern with a trailing bar, e.g. "Dr.|st|", so order changes compare as
        // plain strings.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list(a).getAdapter().getCount(); i++)
            sb.append(entry(a, i).pattern).append('|');
        return sb.toString();
    }

    private static void click(Activity a, int pos) {
        // A click with no row view, using the position as the id too, which is enough to select a
        // rule.
        list(a).performItemClick(null, pos, pos);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private List<String> fileLines(String lang) throws IOException {
        return Files.readAllLines(new File(cfg, "replace-" + lang + ".txt").toPath());
    }

    private static void answer(boolean yes) {
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dlg.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        HostApp.idleUntil(() -> true);
    }

    private static String lastSpoken(Activity a) {
        // Reads the editor's private tts field; null while no engine has been made yet.
        TextToSpeech tts = ReflectionHelpers.getField(a, "tts");
        return tts == null ? null : ((ShadowTextToSpeech) Shadow.extract(tts)).getLastSpokenText();
    }

    private static void edit(Activity a, int kind, boolean words, String pattern, String replacement) {
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(kind);
        ((CheckBox) a.findViewById(R.id.match_words)).setChecked(words);
        ((EditText) a.findViewById(R.id.editPattern)).setText(pattern);
        ((EditText) a.findViewById(R.id.editReplace)).setText(replacement);
        // Saving writes the rule as given by the spinner kind, the whole-word box and both texts.
        a.findViewById(R.id.save_edit).performClick();
    }

    /**
     * The title carries the language's display name, the row label pads the pattern with spaces,
     * and only the disabled km row is struck through.
     */
    @Test
    public void listsTheLanguagesRulesDisabledOnesStruckThrough() {
        EditSpeechActivity a = start();
        assertEquals("Pronunciation: " + Locale.ENGLISH.getDisplayLanguage(), a.getTitle().toString());
        assertEquals("Dr.|st|\\bkm\\b|say \"hi\"|", patterns(a));
        TextView enabled = (TextView) list(a).getAdapter().getView(0, null, list(a)).findViewById(android.R.id.text1);
        TextView disabled = (TextView) list(a).getAdapter().getView(2, null, list(a)).findViewById(android.R.id.text1);
        assertEquals(" Dr. ", enabled.getText().toString());
        assertEquals(0, enabled.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertTrue((disabled.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void newRulesAreWrittenAtOnceAndBadOnesNot() throws IOException {
        EditSpeechActivity a = start();
        a.findViewById(R.id.add_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_repl_item).getVisibility());
        edit(a, 0, false, "AI", "A I");
        // A new rule is appended to the file at once, as the fifth row, and spinner kind 0 is
        // written as a ^ row.
        assertEquals("^\"AI\" \"A I\"", fileLines("eng").get(4));

        a.findViewById(R.id.add_button).performClick();
        edit(a, 1, true, "Mr \"X\"", "Mister X");
        // Kind 1 with whole words is saved as a * regex: (?i) for any case, \b on both ends and
        // the text quoted between \Q and \E, its quotes doubled for the file.
        assertEquals("*\"(?i)\\b\\QMr \"\"X\"\"\\E\\b\" \"Mister X\"", fileLines("eng").get(5));
        // After saving, the form still shows the rule as typed rather than as the regex.
        assertEquals("Mr \"X\"", text(a, R.id.editPattern));
        assertTrue(((CheckBox) a.findViewById(R.id.match_words)).isChecked());
        assertEquals(1, ((Spinner) a.findViewById(R.id.spinner)).getSelectedItemPosition());

        a.findViewById(R.id.add_button).performClick();
        edit(a, 2, false, "(km", "x");
        // A pattern that is no valid regex is refused with a dialog that starts with the regex
        // error text.
        String msg = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        assertTrue(msg.startsWith(a.getString(R.string.hts_regex_err)));
        // An empty pattern is refused too, so the file keeps its six rows.
        edit(a, 1, false, "", "x");
        assertEquals(6, fileLines("eng").size());
    }

    @Test
    public void deleteAndMoveRules() {
        EditSpeechActivity a = start();
        click(a, 1);
        // Deleting asks first; no leaves the list as it was.
        a.findViewById(R.id.del_button).performClick();
        answer(false);
        assertEquals("Dr.|st|\\bkm\\b|say \"hi\"|", patterns(a));
        a.findViewById(R.id.del_button).performClick();
        answer(true);
        assertEquals("Dr.|\\bkm\\b|say \"hi\"|", patterns(a));

        click(a, 0);
        // A short click moves the selected rule one place; up takes it back.
        a.findViewById(R.id.list_down).performClick();
        assertEquals("\\bkm\\b|Dr.|say \"hi\"|", patterns(a));
        a.findViewById(R.id.list_up).performClick();
        assertEquals("Dr.|\\bkm\\b|say \"hi\"|", patterns(a));

        // A long click asks to move the rule to the end; ticking the dialog's checkbox before yes
        // stores eds_mve_ask as false, so the next long click moves without a dialog.
        a.findViewById(R.id.list_down).performLongClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) shadowOf(ask).getView()).setChecked(true);
        answer(true);
        assertEquals("\\bkm\\b|say \"hi\"|Dr.|", patterns(a));
        click(a, 0);
        a.findViewById(R.id.list_down).performLongClick();
        assertEquals("say \"hi\"|Dr.|\\bkm\\b|", patterns(a));
        assertFalse(AppHelper.getPrefs().getBoolean("eds_mve_ask", true));

        // A long click up takes the selected km rule, now last, to the top.
        a.findViewById(R.id.list_up).performLongClick();
        answer(true);
        assertEquals("\\bkm\\b|say \"hi\"|Dr.|", patterns(a));
    }

    @Test
    public void enabledStatesChangeAndSurviveSavingAndReloading() throws IOException {
        EditSpeechActivity a = start();
        // Deactivating all and then reversing the selection turns every rule back on, so the km
        // rule ends up enabled.
        shadowOf(a).clickMenuItem(R.id.eds_deact_all);
        assertFalse(entry(a, 0).isEnabled());
        shadowOf(a).clickMenuItem(R.id.eds_reverse_sel);
        assertTrue(entry(a, 2).isEnabled());
        shadowOf(a).clickMenuItem(R.id.eds_deact_all);
        shadowOf(a).clickMenuItem(R.id.eds_act_all);
        // The row's own checkbox switches just that rule.
        list(a).getAdapter().getView(1, null, list(a)).findViewById(R.id.rowcb).performClick();
        assertFalse(entry(a, 1).isEnabled());
        // Pausing saves the file: the st row gains a trailing 1 and the km row loses its 1.
        controller.pause();
        assertEquals("\"st\" \"street\" 1", fileLines("eng").get(1));
        assertEquals("*\"\\bkm\\b\" \"kilometres\"", fileLines("eng").get(2));

        // A fresh editor reads the saved file back with the same order, type, decoded quotes and
        // enabled states.
        EditSpeechActivity again = start();
        assertEquals("Dr.|st|\\bkm\\b|say \"hi\"|", patterns(again));
        assertEquals(2, entry(again, 2).getType());
        assertEquals("hello", entry(again, 3).replacement);
        assertFalse(entry(again, 1).isEnabled());
        assertTrue(entry(again, 2).isEnabled());
        // Deleting disabled rules asks first and then removes only st.
        shadowOf(again).clickMenuItem(R.id.eds_del_disabled);
        answer(true);
        assertEquals("Dr.|\\bkm\\b|say \"hi\"|", patterns(again));
    }

    @Test
    public void theTestSentenceShowsAndSpeaksTheRuleBeingEdited() {
        // The test sentence may hold markup; the replaced sentence keeps it, so <b>Dr.</b> becomes
        // <b>Doctor</b>.
        EditSpeechActivity a = start(P + "REPL_TEST_SENTENCE", "See <b>Dr.</b> Who");
        click(a, 0);
        a.findViewById(R.id.test_view).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.editTextRepl).getVisibility());
        assertEquals("See <b>Doctor</b> Who", text(a, R.id.editTextRepl));
        ((EditText) a.findViewById(R.id.editReplace)).setText("Drive");
        assertEquals(View.VISIBLE, a.findViewById(R.id.editText).getVisibility());

        // Speaking uses the unsaved replacement and drops the markup, so the engine gets See Drive
        // Who; the wait covers the engine starting up.
        a.findViewById(R.id.speak_test_button).performClick();
        HostApp.idleUntil(() -> "See Drive Who".equals(lastSpoken(a)));
        // This button speaks the replacement alone.
        a.findViewById(R.id.speak_repl_button).performClick();
        assertEquals("Drive", lastSpoken(a));
    }

    @Test
    public void theTestSentenceMatchesWholeWordsWhenTicked() {
        EditSpeechActivity a = start(P + "REPL_TEST_SENTENCE", "1st St and Main st");
        // Rule 1 is st, switched to the any-case kind.
        click(a, 1);
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(1);
        a.findViewById(R.id.test_view).performClick();
        // Without whole words, the st inside 1st is replaced too, and St matches regardless of
        // case.
        assertEquals("1street street and Main street", text(a, R.id.editTextRepl));
        a.findViewById(R.id.test_view).performClick();
        ((CheckBox) a.findViewById(R.id.match_words)).setChecked(true);
        // With whole words ticked, 1st keeps its st, since that st is not a word of its own.
        a.findViewById(R.id.test_view).performClick();
        assertEquals("1st street and Main street", text(a, R.id.editTextRepl));
    }

    @Test
    public void searchSelectsMatchingRulesAndStepsThroughThem() {
        EditSpeechActivity a = start();
        // The search box is an action view, so the menu is built by hand and expanded to reach it.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.eds_search);
        item.expandActionView();
        SearchView sv = (SearchView) item.getActionView();

        // A query selects the first matching rule and loads it into the form.
        sv.setQuery("km", true);
        assertEquals("\\bkm\\b", text(a, R.id.editPattern));
        // O is in no pattern here but matches, regardless of case, the replacements Doctor,
        // kilometres and hello, so Dr. is selected first and the arrows then step through the
        // matches.
        sv.setQuery("O", true);
        assertEquals("Dr.", text(a, R.id.editPattern));
        a.findViewById(R.id.list_down).performClick();
        assertEquals("\\bkm\\b", text(a, R.id.editPattern));
        a.findViewById(R.id.list_up).performClick();
        assertEquals("Dr.", text(a, R.id.editPattern));
        ShadowToast.reset();
        // Up from the first match does not wrap; it reports the text as not found.
        a.findViewById(R.id.list_up).performClick();
        assertEquals(a.getString(R.string.hts_text_not_found), ShadowToast.getTextOfLatestToast());

        sv.setQuery("zzz", true);
        // With no match the edit button is hidden and the same toast shows.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edit_button).getVisibility());
        assertEquals(a.getString(R.string.hts_text_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEditWordOpensItsRuleOrANewOne() {
        // An editWord with spaces around it still finds the Dr. rule and opens it for editing.
        EditSpeechActivity a = start("editWord", " Dr. ");
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_repl_item).getVisibility());
        assertEquals("Doctor", text(a, R.id.editReplace));

        // A word with no rule opens a new one prefilled with it, and saving appends it.
        EditSpeechActivity b = start("editWord", "Mrs");
        assertEquals("Mrs", text(b, R.id.editPattern));
        b.findViewById(R.id.save_edit).performClick();
        assertEquals("Dr.|st|\\bkm\\b|say \"hi\"|Mrs|", patterns(b));
    }

    /** Walks GenericFileDialog up to the root, then into the folder, and chooses it. */
    private static Intent chooseFolder(Intent request, File folder) {
        GenericFileDialog d = Robolectric.buildActivity(GenericFileDialog.class, request).setup().get();
        ListView l = d.findViewById(android.R.id.list);
        // Climbs by clicking position 0, which is ".." whenever a parent exists, until the root is
        // shown.
        while (!"/".equals(text(d, R.id.fd_path)))
            l.performItemClick(null, 0, 0);
        for (String part : folder.getAbsolutePath().substring(1).split("/")) {
            int pos = 0;
            // Finds the row labelled with the path part and a trailing slash, the way folders are
            // labelled.
            while (!(part + "/").equals(l.getAdapter().getItem(pos)))
                pos++;
            l.performItemClick(null, pos, pos);
        }
        // Chooses the folder on screen and returns the result intent the dialog set.
        d.findViewById(R.id.fd_select).performClick();
        return shadowOf(d).getResultIntent();
    }

    @Test
    public void exportAndImportGoThroughTheFileDialogAfterThePermission() throws IOException {
        EditSpeechActivity a = start();
        shadowOf(a).clickMenuItem(R.id.export_speech);
        // Export first explains the storage permission; the neutral button goes on to the system
        // request.
        assertEquals(a.getString(R.string.hts_storage_perm_prompt),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        HostApp.idleUntil(() -> true);
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(asked[0]));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[0]);
        // The grant is delivered by hand with request code 123, after which the activity opens the
        // folder chooser.
        a.onRequestPermissionsResult(123, asked, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent request = shadowOf(a).getNextStartedActivity();
        // Mode 0 asks for a folder that can be written to.
        assertEquals(0, request.getIntExtra("SELECTION_MODE", -1));
        File out = tmp.newFolder("out");
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, chooseFolder(request, out));
        HostApp.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Export writes replace-eng.txt into the chosen folder and names it in a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("replace-eng.txt"));
        assertTrue(new File(out, "replace-eng.txt").exists());

        File in = tmp.newFolder("in");
        Files.write(new File(in, "replace-eng.txt").toPath(), "\"nm\" \"nautical miles\"\n".getBytes());
        shadowOf(a).clickMenuItem(R.id.import_speech);
        request = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, chooseFolder(request, in));
        // Import confirms the file it found; yes replaces the whole list with that file's single
        // rule.
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("replace-eng.txt"));
        answer(true);
        HostApp.idleUntil(() -> "nm|".equals(patterns(a)));

        ShadowToast.reset();
        shadowOf(a).clickMenuItem(R.id.import_speech);
        request = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, chooseFolder(request, tmp.newFolder("empty")));
        // A folder with no rules file gives only the nothing-to-import toast.
        assertEquals(a.getString(R.string.hts_nothing_import), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLanguageButtonSwitchesToTheRulesOfTheChosenVoice() throws IOException {
        Files.write(new File(cfg, "replace-deu.txt").toPath(), "\"z.B.\" \"zum Beispiel\"\n".getBytes());
        EditSpeechActivity a = start();
        // The language button opens the voice selector for replacements, starting at the current
        // language.
        a.findViewById(R.id.lang_button).performClick();
        Intent sel = shadowOf(a).getNextStartedActivity();
        assertEquals(VoiceSelectorActivity.class.getName(), sel.getComponent().getClassName());
        assertTrue(sel.getBooleanExtra(P + "FOR_REPLACEMENTS", false));
        assertEquals("eng", sel.getStringExtra(P + "INIT_LANG"));
        Intent chosen = new Intent().putExtra(P + "SELECTED_ENGINE", "com.example.alpha")
                .putExtra(P + "SELECTED_VOICE_LOC", "de_DE").putExtra(P + "SELECTED_VOICE_NAME", "alpha-de");
        // Choosing a German voice loads replace-deu.txt and selects its first rule in the form.
        shadowOf(a).receiveResult(sel, Activity.RESULT_OK, chosen);
        assertEquals("z.B.|", patterns(a));
        assertEquals("z.B.", text(a, R.id.editPattern));
    }
}
