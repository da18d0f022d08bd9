/*
 * Lets the user view and edit the ordered list of text replacements for one language, try them on
 * a sample sentence and hear the result. Entries come in through CldWrapper's native calls and go
 * into the shared entries list, which an adapter built in reloadEntries displays. selectEntry
 * fills the form, onSave writes it back, and saveReplacements writes the list to
 * replace-<lang>.txt under configDir on every save and pause. selectedPosition links the list and
 * the form; at -1 a new entry is being added and onSave appends it. An active search makes the up
 * and down buttons jump between hits instead of reordering entries. Export and import copy the
 * per-language files between configDir and a chosen folder on a background task, after a storage
 * permission check.
 */
package com.weldabex.TtsSetup.EditSpeech;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.icu.text.Normalizer2;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SearchView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;

import com.weldabex.TtsSetup.AppHelper;
import com.weldabex.TtsSetup.CldWrapper;
import com.weldabex.TtsSetup.AppLog;
import com.weldabex.TtsSetup.GenericFileDialog;
import com.weldabex.TtsSetup.TtsSettings;
import com.weldabex.TtsSetup.R;
import com.weldabex.TtsSetup.TtsUtils;
import com.weldabex.TtsSetup.VoiceSelectorActivity;
import com.weldabex.TtsSetup.AppSession;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class EditSpeechActivity extends AppCompatActivity {
    private String ttsEngine;
    private String voiceName;
    private String voiceLocale;
    private String configDir;
    private String languageCode;
    private String languageName;
    private Spinner searchKindSpinner;
    private CheckBox matchWordsBox;
    private EditText editPattern;
    private EditText editReplace;
    private EditText testTextView;
    private EditText testResultView;
    /**
     * Entries in list and file order; the adapter and the row checkboxes work on this same list,
     * so each change to it is followed by notifyDataSetChanged.
     */
    private ArrayList<ReplacementEntry> entries = new ArrayList<>();
    private ArrayAdapter<ReplacementEntry> adapter;
    /**
     * Index of the entry shown in the form, or -1 while a new entry is being added; onSave appends
     * when it is -1, and moves and deletes check it against 0..entries.size()-1 before using it.
     */
    private int selectedPosition = -1;

    /**
     * Start folder for the export and import file dialogs; replaced by the last folder the user
     * picked.
     */
    private String folderPath = "/sdcard";
    /**
     * True while the form is in edit mode; onPrepareOptionsMenu hides search while it is set.
     */
    private boolean editing = false;
    private boolean darkTheme = false;
    private TextToSpeech tts = null;
    /**
     * Text waiting for a newly created engine to finish initializing; _ttsInit speaks it and
     * clears it.
     */
    private String pendingSpeech = null;
    /**
     * Static, so the last submitted query outlives this activity and is put back into the search
     * box when it is expanded again.
     */
    private static String searchQuery = "";
    private ListView listView;
    /**
     * Indices of entries matching the last search, in ascending order, or null when no search is
     * active; while it is non-null the up and down buttons jump between hits instead of moving the
     * entry.
     */
    private ArrayList<Integer> searchHits = null;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // An edit to the pattern or replacement while the result view is showing switches back
            // to the test input, so a result computed from old values does not stay on screen.
            if (testTextView.getVisibility() == View.GONE) onClickTestView(null);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * The theme is chosen before super.onCreate so the views inflated later use it. Without an app
     * session the activity hands off and closes. The voice locale decides which language file is
     * loaded, and after the list is built the first entry is clicked so the form starts filled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        darkTheme = getIntent().getBooleanExtra("isDarkTheme", false);
        setTheme(darkTheme ? R.style.Theme_AppCompat : R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
        // No session: launch the activity named here and stop before any view is inflated.
        if (AppSession.get() == null) {
            startActivity(Intent.makeMainActivity(new ComponentName("com.weldabex.avar", "com.weldabex.avar.SpeakReferenceActivity")));
            finish();
            return;
        }

        Intent intent = getIntent();
        ttsEngine = intent.getStringExtra("com.weldabex.TtsSetup.SELECTED_ENGINE");
        if (ttsEngine == null) {
            // With no engine in the intent, the system default synthesizer is used.
            ttsEngine = Settings.Secure.getString(getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
        }
        voiceLocale = intent.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC");
        voiceName = intent.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_NAME");
        configDir = intent.getStringExtra("com.weldabex.TtsSetup.CONFIG_DIR");
        if (configDir == null) {
            AppLog.showMessage(this, "_configDir is null! Fix it!!");
            finish();
        }

        setContentView(R.layout.edit_speech);
        searchKindSpinner = findViewById(R.id.spinner);
        matchWordsBox = findViewById(R.id.match_words);
        editPattern = findViewById(R.id.editPattern);
        editReplace = findViewById(R.id.editReplace);
        testTextView = findViewById(R.id.editText);
        testResultView = findViewById(R.id.editTextRepl);
        if (getIntent().hasExtra("com.weldabex.TtsSetup.REPL_TEST_SENTENCE"))
            testTextView.setText(getIntent().getStringExtra("com.weldabex.TtsSetup.REPL_TEST_SENTENCE"));
        listView = findViewById(android.R.id.list);
        // Spinner positions are the entry types: 0 and 1 can be wrapped as whole words, and
        // position 2 is treated as a regular expression by validateRegex and buildTestText.
        final ArrayAdapter<CharSequence> searchKindAdapter = ArrayAdapter
                .createFromResource(this, R.array.search_kinds, android.R.layout.simple_spinner_item);
        searchKindAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchKindSpinner.setAdapter(searchKindAdapter);
        searchKindSpinner.setSelection(0);
        searchKindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Whole-word matching applies only to the first two kinds; picking position 2 or
                // later hides the checkbox.
                matchWordsBox.setVisibility(i < 2 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // reloadEntries must run before updateLayoutState, which reads entries.size() to choose
        // between the list and the empty notice.
        reloadEntries();
        updateLayoutState();
        if (entries.size() > 0) {
            // Clicking row 0 goes through the item click listener and fills the form from the
            // first entry.
            listView.performItemClick(null, 0, listView.getAdapter().getItemId(0));
        }

        ImageButton btn = findViewById(R.id.lang_button);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openVoiceSelector();
            }
        });
        // Long presses on the toolbar buttons show their content description as a toast placed
        // above the button.
        btn.setOnLongClickListener(descriptionToastListener);
        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startAddEntry("");
            }
        });
        findViewById(R.id.add_button).setOnLongClickListener(descriptionToastListener);
        findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Edit is ignored while nothing valid is selected, for example after the last
                // entry was deleted.
                if (selectedPosition > -1 && selectedPosition < entries.size()) enterEditMode();
            }
        });
        findViewById(R.id.edit_button).setOnLongClickListener(descriptionToastListener);
        findViewById(R.id.del_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmDelete();
            }
        });
        findViewById(R.id.del_button).setOnLongClickListener(descriptionToastListener);
        findViewById(R.id.speak_repl_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                speakReplacement();
            }
        });
        findViewById(R.id.speak_test_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                speakText(buildTestText(true));
            }
        });
        // Long presses move the selected entry to the very start or the very end of the list.
        findViewById(R.id.list_up).setOnLongClickListener(moveUpListener);
        findViewById(R.id.list_down).setOnLongClickListener(moveDownListener);

        editPattern.addTextChangedListener(textWatcher);
        editReplace.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String findStr = intent.getStringExtra(SearchManager.QUERY);
        if (findStr != null) AppLog.log("EditSpeechActivity findStr = " + findStr);
        super.onNewIntent(intent);
    }

    /**
     * Clears the list check and sets selectedPosition to -1 so onSave appends a new entry; both
     * fields get the same text v, so saving it unchanged maps a word to itself.
     */
    private void startAddEntry(String v) {
        listView.setItemChecked(-1, true);
        selectedPosition = -1;
        searchKindSpinner.setSelection(1);  // Substring match
        editPattern.setText(v);
        editReplace.setText(v);
        enterEditMode();
    }

    /**
     * Wires the search action view. A submitted query collects matching indices and clicks the
     * first hit. Expanding the view hides the add and language buttons and blanks the other four
     * until there are hits. Collapsing clears searchHits and shows every button again.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.speech_edit_menu, menu);
        MenuItem item = menu.findItem(R.id.eds_search);
        final SearchView sv = (SearchView) MenuItemCompat.getActionView(item);
        if (sv != null) {
            if (darkTheme) {
                // In the dark theme the search text and hint are made white so they stay readable
                // on the dark bar.
                EditText et = sv.findViewById(android.support.v7.appcompat.R.id.search_src_text);
                if (et != null) {
                    et.setTextColor(getResources().getColor(R.color.white));
                    et.setHintTextColor(getResources().getColor(R.color.white));
                }
            }
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    AppLog.log("Search submit pressed: " + s);
                    searchQuery = s;
                    searchHits = findMatches(searchQuery);
                    if (searchHits.size() > 0) {
                        findViewById(R.id.edit_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.del_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.list_up).setVisibility(View.VISIBLE);
                        findViewById(R.id.list_down).setVisibility(View.VISIBLE);
                        // findMatches returns ascending indices, so element 0 is the topmost hit.
                        int pos = searchHits.get(0);
                        listView.performItemClick(null, pos, listView.getAdapter().getItemId(pos));
                    } else {
                        findViewById(R.id.edit_button).setVisibility(View.INVISIBLE);
                        findViewById(R.id.del_button).setVisibility(View.INVISIBLE);
                        findViewById(R.id.list_up).setVisibility(View.INVISIBLE);
                        findViewById(R.id.list_down).setVisibility(View.INVISIBLE);
                        Toast.makeText(EditSpeechActivity.this, R.string.hts_text_not_found, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }
            });

            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    findViewById(R.id.lang_button).setVisibility(View.GONE);
                    findViewById(R.id.add_button).setVisibility(View.GONE);
                    findViewById(R.id.edit_button).setVisibility(View.INVISIBLE);
                    findViewById(R.id.del_button).setVisibility(View.INVISIBLE);
                    findViewById(R.id.list_up).setVisibility(View.INVISIBLE);
                    findViewById(R.id.list_down).setVisibility(View.INVISIBLE);
                    // setQuery is posted so it runs after the action view has finished expanding;
                    // a null query is skipped.
                    sv.post(new Runnable() {
                        public void run() {
                            if (searchQuery != null) sv.setQuery(searchQuery, false);
                        }
                    });
                    return true;  // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Clearing the hits returns the up and down buttons to reordering entries.
                    searchHits = null;
                    findViewById(R.id.lang_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.add_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.edit_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.del_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.list_up).setVisibility(View.VISIBLE);
                    findViewById(R.id.list_down).setVisibility(View.VISIBLE);
                    return true;
                }
            });
        } // else we don't have search
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs whenever the menu is invalidated, which updateLayoutState and enterEditMode do on each
     * mode change; an expanded search view is collapsed each time, and search is hidden outright
     * while editing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setupSearchItem(menu);
        try {
            MenuItem item = menu.findItem(R.id.eds_search);
            // findItem can return null if the menu lacks the item; the catch keeps menu
            // preparation going.
            item.setVisible(!editing);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Returns true when an expanded search item was found and collapsed.
     */
    private boolean setupSearchItem(final Menu menu) {
        MenuItem searchItem = findSearchItem(menu);
        if (searchItem != null) {
            MenuItemCompat.collapseActionView(searchItem);
            return true;
        }
        return false;
    }

    /**
     * Returns the search item only if its action view is currently expanded, otherwise null.
     */
    protected MenuItem findSearchItem(final Menu menu) {
        MenuItem item = menu.findItem(R.id.eds_search);
        if (item != null) {
            return MenuItemCompat.isActionViewExpanded(item) ? item : null;
        }
        return null;
    }

    private MenuItem pendingMenuItem = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Remembered so onRequestPermissionsResult can repeat the same action once storage access
        // is granted.
        pendingMenuItem = item;
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up while editing saves the form and consumes the event; otherwise it falls through
            // to the default up navigation.
            if (saveIfEditing()) return true;
        } else if (id == R.id.eds_act_all || id == R.id.eds_deact_all || id == R.id.eds_reverse_sel) {
            // Enables all entries, disables all, or flips each one; the changes stay in memory
            // until the next save or pause.
            for (ReplacementEntry re : entries) {
                if (id == R.id.eds_reverse_sel) re.setEnabled(!re.isEnabled());
                else re.setEnabled(id == R.id.eds_act_all);
            }
            adapter.notifyDataSetChanged();
        } else if (id == R.id.eds_del_disabled) {
            AppHelper.showConfirm(this, 0, R.string.hts_del_disab_prompt, android.R.string.yes, android.R.string.no, 0, false, new AppHelper.ConfirmListener() {
                @Override
                public void onPositive(DialogInterface dlg, boolean checked) {
                    // The dialog can be answered after the activity is gone, so the list is only
                    // touched while the activity is alive.
                    if (!AppHelper.isActivityAlive(EditSpeechActivity.this)) return;
                    // Stepping i back after a removal re-checks the element that slid into slot i;
                    // for example, with [off, off, on] both leading entries are removed and only
                    // the enabled one remains.
                    for (int i = 0; i < entries.size(); i++) {
                        if (!entries.get(i).isEnabled()) {
                            entries.remove(i);
                            i--;
                        }
                    }
                    // Indices have shifted, so no entry stays selected.
                    selectedPosition = -1;
                    adapter.notifyDataSetChanged();
                }});
        } else if (id == R.id.export_speech) {
            // Without the permission a prompt is shown instead, and this same item is replayed
            // when the grant arrives.
            if (checkStoragePermission()) {
                Intent fileIntent = new Intent(getBaseContext(), GenericFileDialog.class);
                fileIntent.putExtra("START_PATH", folderPath);
                fileIntent.putExtra("MUST_SELECT_DIR", true);
                fileIntent.putExtra("SELECTION_MODE", 0);
                fileIntent.putExtra("SET_TITLE_TEXT", getString(R.string.hts_exp_speech_folder));
                // Request 12 returns the chosen folder to onActivityResult, which calls
                // exportSpeech.
                startActivityForResult(fileIntent, 12);
            }
            return true;
        } else if (id == R.id.import_speech) {
            if (checkStoragePermission()) {
                Intent fileIntent = new Intent(getBaseContext(), GenericFileDialog.class);
                fileIntent.putExtra("START_PATH", folderPath);
                fileIntent.putExtra("MUST_SELECT_DIR", true);
                fileIntent.putExtra("SELECTION_MODE", 1);
                fileIntent.putExtra("SET_TITLE_TEXT", getString(R.string.hts_imp_speech_folder));
                // Only .txt files are offered; request 13 leads to importSpeech.
                fileIntent.putExtra("FORMAT_FILTER", new String[]{"txt"});
                startActivityForResult(fileIntent, 13);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles an editWord extra once; removing it from the intent keeps a later restart from
     * reopening the editor. The trimmed word opens the first entry whose matches accepts it. If no
     * entry does, a new entry is started, prefilled with the word. A blank word is ignored.
     */
    @Override
    protected void onStart() {
        super.onStart();
        String word = getIntent().getStringExtra("editWord");
        if (word != null) {
            getIntent().removeExtra("editWord");
            word = word.trim();
            if (word.length() > 0) {
                for (int i = 0; i < entries.size(); ++i) {
                    if (entries.get(i).matches(word)) {
                        selectEntry(i);
                        enterEditMode();
                        return; // show entry and edit
                    }
                }
                // Did not find entry for edit word, start adding new entry
                startAddEntry(word);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * With an active search, steps to the nearest hit above the selection by scanning hits from
     * the end; for example, hits [2, 5, 9] with selection 6 clicks 5. Without a search it swaps
     * the selected entry with the one above it.
     */
    public void onClickMoveUp(View v) {
        if (searchHits != null) {
            for (int i = searchHits.size() - 1; i >= 0; --i) {
                int pos = searchHits.get(i);
                if (pos < selectedPosition) {
                    listView.performItemClick(null, pos, listView.getAdapter().getItemId(pos));
                    return;
                }
            }
            // No hit lies above the current selection.
            Toast.makeText(this, R.string.hts_text_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedPosition > 0 && selectedPosition < entries.size()) {
            ReplacementEntry re = entries.get(selectedPosition);
            entries.set(selectedPosition, entries.get(selectedPosition - 1));
            entries.set(selectedPosition - 1, re);
            selectedPosition--;
            // The adapter is notified before the click so the swapped rows are redrawn.
            adapter.notifyDataSetChanged();
            // updateLayoutState leaves edit mode and refocuses the list before the moved entry is
            // clicked again.
            updateLayoutState(); // maintain focus
            listView.performItemClick(null, selectedPosition, listView.getAdapter().getItemId(selectedPosition));
        }
    }

    /**
     * Mirror of onClickMoveUp: hits are scanned forward for the first one below the selection, so
     * hits [2, 5, 9] with selection 6 clicks 9; without a search the entry swaps with the one
     * below.
     */
    public void onClickMoveDown(View v) {
        if (searchHits != null) {
            for (Integer pos : searchHits) {
                if (pos > selectedPosition) {
                    listView.performItemClick(null, pos, listView.getAdapter().getItemId(pos));
                    return;
                }
            }
            Toast.makeText(this, R.string.hts_text_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        // The last entry cannot move down, hence the bound of size - 1.
        if (selectedPosition >= 0 && selectedPosition < entries.size() - 1) {
            ReplacementEntry re = entries.get(selectedPosition);
            entries.set(selectedPosition, entries.get(selectedPosition + 1));
            entries.set(selectedPosition + 1, re);
            selectedPosition++;
            adapter.notifyDataSetChanged();
            updateLayoutState(); // maintain focus
            listView.performItemClick(null, selectedPosition, listView.getAdapter().getItemId(selectedPosition));
        }
    }

    /**
     * A long press on up moves the selected entry to position 0. A confirm dialog is shown unless
     * its do-not-show box was ticked earlier, which is stored as eds_mvs_ask. With no valid
     * selection it returns false and leaves the press unconsumed.
     */
    View.OnLongClickListener moveUpListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (selectedPosition > 0 && selectedPosition < entries.size()) {
                final ReplacementEntry re = entries.get(selectedPosition);
                if (AppHelper.getPrefs().getBoolean("eds_mvs_ask", true)) {
                    AppHelper.showConfirm(EditSpeechActivity.this, 0, R.string.hts_move_start,
                            android.R.string.yes, android.R.string.no, R.string.hts_do_not_show, false, new AppHelper.ConfirmListener() {
                                @Override
                                public void onPositive(DialogInterface dialog, boolean doNotShowAgain) {
                                    if (doNotShowAgain)
                                        AppHelper.getPrefs().edit().putBoolean("eds_mvs_ask", false).apply();
                                    entries.remove(selectedPosition);
                                    // Removing and then inserting at the head keeps the others in
                                    // order; moving index 3 of [a, b, c, d] gives [d, a, b, c].
                                    entries.add(0, re);
                                    selectedPosition = 0;
                                    adapter.notifyDataSetChanged();
                                    updateLayoutState(); // maintain focus
                                    listView.performItemClick(null, selectedPosition,
                                            listView.getAdapter().getItemId(selectedPosition));
                                }
                            });
                } else {
                    entries.remove(selectedPosition);
                    entries.add(0, re);
                    selectedPosition = 0;
                    adapter.notifyDataSetChanged();
                    updateLayoutState(); // maintain focus
                    listView.performItemClick(null, selectedPosition,
                            listView.getAdapter().getItemId(selectedPosition));
                }
                return true;
            }
            return false;
        }
    };
    /**
     * Same as moveUpListener but moves the entry to the end, with its own preference eds_mve_ask.
     */
    View.OnLongClickListener moveDownListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (selectedPosition >= 0 && selectedPosition < entries.size() - 1) {
                final ReplacementEntry re = entries.get(selectedPosition);
                if (AppHelper.getPrefs().getBoolean("eds_mve_ask", true)) {
                    AppHelper.showConfirm(EditSpeechActivity.this, 0,
                            R.string.hts_move_end, android.R.string.yes, android.R.string.no, R.string.hts_do_not_show, false, new AppHelper.ConfirmListener() {
                                @Override
                                public void onPositive(DialogInterface dialog, boolean doNotShowAgain) {
                                    if (doNotShowAgain)
                                        AppHelper.getPrefs().edit().putBoolean("eds_mve_ask", false).apply();
                                    entries.remove(selectedPosition);
                                    // Appending after the removal puts the entry last; moving
                                    // index 1 of [a, b, c] gives [a, c, b] and selects index 2.
                                    entries.add(re);
                                    selectedPosition = entries.size() - 1;
                                    adapter.notifyDataSetChanged();
                                    updateLayoutState(); // maintain focus
                                    listView.performItemClick(null, selectedPosition,
                                            listView.getAdapter().getItemId(selectedPosition));
                                }
                            });
                } else {
                    entries.remove(selectedPosition);
                    entries.add(re);
                    selectedPosition = entries.size() - 1;
                    adapter.notifyDataSetChanged();
                    updateLayoutState(); // maintain focus
                    listView.performItemClick(null, selectedPosition,
                            listView.getAdapter().getItemId(selectedPosition));
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Rebuilds the list for the current voiceLocale. The native extractor is set up for configDir
     * and the language code, then replacements are fetched for index 0, 1, 2 and so on until the
     * call returns null, and each three-string result becomes one entry. A new adapter is built
     * over the same entries list and bound to listView.
     */
    private void reloadEntries() {
        entries.clear();
        Locale loc = TtsSettings.parseLocale(voiceLocale);
        // languageCode also names the file that saveReplacements writes, replace-<code>.txt.
        languageCode = TtsSettings.getLangCode(loc);
        languageName = loc.getDisplayLanguage();
        CldWrapper.initExtractorNative(configDir, languageCode, 1, null, 0);
        // The language name takes the place of %1 in the title string.
        setTitle(getString(R.string.hts_speech_edit_title).replace("%1", languageName));
        int idx = 0;
        String[] entry = CldWrapper.getReplacementNative(idx);
        while (entry != null) {
            // The three array elements are passed in order to the ReplacementEntry constructor.
            entries.add(new ReplacementEntry(entry[0], entry[1], entry[2]));
            ++idx;
            entry = CldWrapper.getReplacementNative(idx);
        }
        adapter = new ArrayAdapter<ReplacementEntry>(this, android.R.layout.simple_list_item_activated_2, entries) {
            @SuppressLint("SetTextI18n")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused; only a null convertView is inflated from the row
                // layout.
                if (convertView == null)
                    convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.edit_speech_row_item, null);
                // View.setBackground exists from API 16, hence the version check.
                if (Build.VERSION.SDK_INT > 15)
                    convertView.setBackground(getResources().getDrawable(darkTheme ?
                            R.drawable.activated_background_night : R.drawable.activated_background));
                ReplacementEntry re = entries.get(position);
                TextView tv1 = convertView.findViewById(android.R.id.text1);
                TextView tv2 = convertView.findViewById(android.R.id.text2);
                int clr;
                boolean en = entries.get(position).isEnabled();
                // Disabled entries are drawn in a lighter gray and struck through; enabled ones
                // use the theme's text color.
                if (darkTheme) clr = getResources().getColor(en ? R.color.white : R.color.lltgray);
                else clr = getResources().getColor(en? R.color.black : R.color.gray);
                tv1.setTextColor(clr); tv2.setTextColor(clr);
                tv1.setText(" " + re.pattern + " ");
                tv2.setText(" " + re.replacement + " ");
                // Paint flags are set both ways because a recycled row may still carry the
                // strike-through from an earlier entry.
                if (!en) {
                    tv1.setPaintFlags(tv1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tv2.setPaintFlags(tv1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    tv1.setPaintFlags(tv1.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    tv2.setPaintFlags(tv1.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
                AppCompatCheckBox cb = convertView.findViewById(R.id.rowcb);
                cb.setChecked(entries.get(position).isEnabled());
                // The row position is stored on the tag because the same checkbox is reused for
                // other rows; the size check guards against a tag left from before a deletion.
                cb.setTag(position);
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppCompatCheckBox checkBox = (AppCompatCheckBox) view;
                        int pos = (Integer) checkBox.getTag();
                        if (pos < entries.size()) entries.get(pos).setEnabled(checkBox.isChecked());
                    }
                });
                return convertView;
            }
        };
        // Single choice mode keeps the clicked row checked in the list.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                selectEntry(pos);
            }
        });
    }

    /**
     * Loads entry pos into the form. A type 2 pattern in the exact shape wholeWordPattern builds
     * is unwrapped back to type 0 or 1, with match-words ticked. For (?i)\b\Qcat\E\b, \b\Q sits at
     * index 4 after (?i), so the base is substring(8, length - 4) = cat and type 1 is shown. Any
     * other type 2 pattern stays a raw regex with the box hidden. Types 0 and 1 show the box
     * unticked, and types above 2 hide it.
     */
    private void selectEntry(int pos) {
        listView.setSelection(pos);
        selectedPosition = pos;
        int type = entries.get(pos).getType();
        String pat = entries.get(pos).pattern;
        int mwVis = View.VISIBLE;
        if (type == 2) {
            if (pat.endsWith("\\E\\b")) {
                int mbPos = pat.indexOf("\\b\\Q");
                if (mbPos == 0 || (mbPos == 4 && pat.startsWith("(?i)"))) {
                    String basePat = pat.substring(mbPos + 4, pat.length() - 4);
                    // A \E inside the base would end the quoting early, so such a pattern is not a
                    // plain wrapped word.
                    if (basePat.indexOf("\\E") < 0) {
                        type = (mbPos == 0) ? 0 : 1;
                        matchWordsBox.setChecked(true);
                        pat = basePat;
                    } else mwVis = View.GONE;
                } else mwVis = View.GONE;
            } else mwVis = View.GONE;
        } else if (type >= 2) mwVis = View.GONE;
        else matchWordsBox.setChecked(false);
        matchWordsBox.setVisibility(mwVis);
        searchKindSpinner.setSelection(type);
        editPattern.setText(pat);
        editReplace.setText(entries.get(pos).replacement);
    }

    /**
     * Pausing releases the speech engine and writes the list, so leaving for another activity such
     * as the voice selector stores the current language's file before any reload.
     */
    @Override
    protected void onPause() {
        TtsUtils.shutdown(tts);
        tts = null;
        saveReplacements();
        super.onPause();
    }

    /**
     * Runs once the engine created in speakText is ready: it sets the selected voice, speaks any
     * waiting text, and clears pendingSpeech even on failure so old text is never spoken later.
     * The status value is not checked.
     */
    private TextToSpeech.OnInitListener _ttsInit = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            try {
                TtsUtils.setVoice(tts, TtsSettings.parseLocale(voiceLocale), voiceName);
                if (pendingSpeech != null) {
                    TtsUtils.speak(tts, pendingSpeech, TextToSpeech.QUEUE_FLUSH, null);
                }
            } catch (Exception e) {
                AppLog.error("in _ttsInit.OnInit(), expecption e: " + e);
            } finally {
                pendingSpeech = null;
            }
        }
    };

    /**
     * Speaks at once when an engine exists. If there is none, or speaking throws, the engine is
     * dropped and a new one is created; the text waits in pendingSpeech and _ttsInit speaks it.
     */
    private void speakText(String text) {
        if (tts != null) {
            try {
                TtsUtils.speak(tts, text, TextToSpeech.QUEUE_FLUSH, null);
                return;
            } catch (Exception e) {
                AppLog.error("in say(), exception: " + e);
                TtsUtils.shutdown(tts);
                tts = null;
            }
        }
        pendingSpeech = text;
        tts = TtsUtils.createTts(this, _ttsInit, ttsEngine);
    }

    private void speakReplacement() {
        String repl = editReplace.getText().toString();
        speakText(repl);
    }

    /**
     * Runs the test sentence through the current form values using the native replacement, without
     * saving anything. Returns an empty string when position 2 holds an invalid regex. With
     * stripTags set, markup is removed and &lt; and &gt; become < and > again, giving plain text
     * to speak; without it the raw result is shown in the result view.
     */
    private String buildTestText(boolean stripTags) {
        String pat = editPattern.getText().toString();
        String repl = editReplace.getText().toString();
        int type = searchKindSpinner.getSelectedItemPosition();
        String testText = testTextView.getText().toString();
        if (type == 2 && !validateRegex())
            return "";
        // Match-words wraps the pattern as onSave stores it.
        if (type < 2 && matchWordsBox.isChecked()) {
            // Type 0 with pattern cat, for example, becomes \b\Qcat\E\b applied as a type 2 regex.
            pat = wholeWordPattern(type, pat);
            type = 2;
        }

        try {
            testText = CldWrapper.applyReplacementNative(testText, type, pat, repl);
            if (stripTags) {
                testText = CldWrapper.stripTagsTrimNative(testText);
                testText = testText.replaceAll("&lt;", "<");
                testText = testText.replaceAll("&gt;", ">");
            }
        } catch (Exception e) {
            // On a native failure the text as built so far is returned.
            AppLog.error("in speakText() exception: " + e);
        }
        return testText;
    }

    /**
     * Toggles between the editable test sentence and the replaced result; the result is recomputed
     * from the current form each time it is shown.
     */
    public void onClickTestView(View v) {
        Button b = findViewById(R.id.test_view);
        if (testTextView.getVisibility() == View.GONE) {
            testResultView.setVisibility(View.GONE);
            testTextView.setVisibility(View.VISIBLE);
            b.setText(R.string.hts_test_text);
        } else {
            testResultView.setVisibility(View.VISIBLE);
            testTextView.setVisibility(View.GONE);
            String testText = buildTestText(false);
            testResultView.setText(testText);
            b.setText(R.string.hts_test_text_repl);
        }
    }

    /**
     * Collects, in ascending order, the indices of entries whose matches accepts str or whose
     * replacement contains str. On API 24 and later both sides are NFKC case-folded, so an
     * upper-case or full-width query still finds a plain lower-case replacement; older versions
     * only lower-case them. The pattern is checked only through matches, with the raw query.
     */
    private ArrayList<Integer> findMatches(String str) {
        ArrayList<Integer> matches = new ArrayList<>();
        final Normalizer2 normalizer2 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Normalizer2.getNFKCCasefoldInstance() : null;
        String strPrep = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? normalizer2.normalize(str) : str.toLowerCase();
        for (int i = 0; i < entries.size(); ++i) {
            ReplacementEntry re = entries.get(i);
            if (re.matches(str)) {
                matches.add(i);
                continue;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (normalizer2.normalize(re.replacement).contains(strPrep)) {
                    matches.add(i);
                    continue;
                }
            } else {
                if (re.replacement.toLowerCase().contains(strPrep)) {
                    matches.add(i);
                    continue;
                }
            }
        }
        return matches;
    }

    /**
     * Writes each entry, one per line, to configDir/replace-<languageCode>.txt in UTF-8. Type 0
     * lines start with ^, type 2 lines with *, and other types have no prefix. Pattern and
     * replacement are each quoted with inner quotes doubled, and non-zero flags follow after a
     * space. Type 0, pattern Dr. and replacement Doctor gives ^"Dr." "Doctor". An I/O failure is
     * only logged, and the writer is closed either way.
     */
    private void saveReplacements() {
        PrintWriter pr = null;
        String fname = configDir + "/replace-" + languageCode + ".txt";
        try {
            pr = new PrintWriter(fname, "UTF-8");
            StringBuilder sb = new StringBuilder(128);
            for (ReplacementEntry re : entries) {
                if (re.getType() == 0) sb.append('^');
                else if (re.getType() == 2) sb.append('*');
                sb.append('"').append(re.pattern.replace("\"", "\"\"")).append('"');
                sb.append(' ');
                sb.append('"').append(re.replacement.replace("\"", "\"\"")).append('"');
                int flags = re.getFlags();
                // Zero flags are left out of the line entirely.
                if (flags != 0) sb.append(' ').append(flags);
                pr.println(sb);
                // The builder is reused, so it is emptied after each line.
                sb.delete(0, sb.length());
            }
        } catch (IOException e) {
            AppLog.error("Failed to save replacement file: " + fname + " " + e);
        } finally {
            if (pr != null) {
                pr.flush();
                pr.close();
            }
        }
    }

    /**
     * Asks before removing the selected entry. Afterwards the selection is clamped to the new last
     * index, so deleting index 2 of three entries selects index 1. When the list is empty, the
     * form is reset to a blank entry at spinner position 1.
     */
    private void confirmDelete() {
        if (selectedPosition >= 0 && selectedPosition < entries.size()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.hts_delete_sel);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        entries.remove(selectedPosition);
                        adapter.notifyDataSetChanged();
                    } catch (ArrayIndexOutOfBoundsException e) { /* ignore */ }
                    // Leaves edit mode and shows the empty notice if the list became empty.
                    updateLayoutState();
                    if (selectedPosition >= entries.size()) selectedPosition = entries.size() - 1;
                    if (selectedPosition >= 0) {
                        try {
                            listView.performItemClick(null, selectedPosition,
                                    listView.getAdapter().getItemId(selectedPosition));
                        } catch (Exception e) { /* ignore */ }
                    } else {
                        searchKindSpinner.setSelection(1);
                        editPattern.setText("");
                        editReplace.setText("");
                    }
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // NOP
                }
            });
            if (AppHelper.isActivityAlive(EditSpeechActivity.this)) builder.create().show();
        }
    }

    /**
     * Leaves edit mode. In portrait the list replaces the edit panel; in landscape both stay on
     * screen, with the list re-enabled at full opacity and the edit panel disabled. It also
     * chooses between the list and the empty notice, focuses whichever is shown, and invalidates
     * the menu so search returns.
     */
    private void updateLayoutState() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.edit_list).setVisibility(View.VISIBLE);
            findViewById(R.id.edit_repl_item).setVisibility(View.GONE);
        } else {
            listView.setEnabled(true);
            try {
                //noinspection deprecation
                listView.setAlpha(1.0f);
            } catch (NoSuchMethodError e) { /* okay, it happens */ }
            setViewEnabledRecursive(findViewById(R.id.edit_item), false);
        }
        View emptyInfo = findViewById(R.id.emptyInfo);
        if (entries.size() > 0) {
            emptyInfo.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.requestFocus();
        } else {
            listView.setVisibility(View.GONE);
            emptyInfo.setVisibility(View.VISIBLE);
            emptyInfo.requestFocus();
        }
        editing = false;
        invalidateOptionsMenu();
    }

    /**
     * Opens the voice selector for replacements, starting at the current language; its result
     * comes back as request 10.
     */
    private void openVoiceSelector() {
        Intent i = new Intent(this, VoiceSelectorActivity.class);
        i.putExtra("com.weldabex.TtsSetup.INIT_LANG", languageCode);
        i.putExtra("com.weldabex.TtsSetup.CONFIG_DIR", configDir);
        i.putExtra("com.weldabex.TtsSetup.FOR_REPLACEMENTS", true);
        VoiceSelectorActivity.clearLanguages();
        startActivityForResult(i, 10);
    }

    /**
     * Ignores cancelled results and results without data. Request 10 switches engine, locale and
     * voice, reloads the list for the new language and selects the first entry. Request 11 reopens
     * the selector, and 12 and 13 pass the chosen folder to export or import.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED || data == null)
            return;
        if (requestCode == 10) {
            ttsEngine = data.getStringExtra("com.weldabex.TtsSetup.SELECTED_ENGINE");
            voiceLocale = data.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC");
            voiceName = data.getStringExtra("com.weldabex.TtsSetup.SELECTED_VOICE_NAME");
            reloadEntries();
            updateLayoutState();
            if (entries.size() > 0) {
                listView.performItemClick(null, 0, listView.getAdapter().getItemId(0));
            }
        } else if (requestCode == 11) {
            openVoiceSelector();
        } else if (requestCode == 12) {
            String folder = data.getStringExtra("RESULT_PATH");
            if (folder != null) exportSpeech(folder);
        } else if (requestCode == 13) {
            String folder = data.getStringExtra("RESULT_PATH");
            if (folder != null) importSpeech(folder);
        }
    }

    /**
     * Saves first so the current language's edits are in the copy, and remembers the folder. It
     * then copies each replace-xxx.txt from configDir into the folder on an AsyncTask, behind a
     * modal progress dialog. The closing message lists the files whose copy reported success.
     */
    void exportSpeech(final String folder) {
        saveReplacements();
        folderPath = folder;
        final File[] files = new File(configDir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) return false;
                String fn = file.getName().toLowerCase();
                // Names must be replace-, three characters and .txt after lower-casing;
                // substring(8, 11) takes those three characters, so replace-eng.txt gives eng.
                if (fn.matches("replace-...\\.txt")) {
                    String lang = fn.substring(8, 11);
                    try {
                        //noinspection UnusedDeclaration
                        Locale loc = new Locale(lang);
                        return true;
                    } catch (Exception e) { /* do nothing */ }
                }
                return false;
            }
        });
        // listFiles returns null when configDir cannot be listed, which is handled the same as
        // finding no files.
        if (files == null || files.length < 1) {
            AppLog.showMessage(this, R.string.hts_nothing_export);
            return;
        }
        final StringBuilder res = new StringBuilder(getString(R.string.hts_speech_exported));
        final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.hts_wait), true, false);
        new AsyncTask<Integer, Void, Integer>() {

            @Override
            protected Integer doInBackground(Integer[] integers) {
                return exportFiles(integers);
            }

            @Override
            protected void onPostExecute(Integer result) {
                onExportFinished(result);
            }

            protected Integer exportFiles(Integer... integers) {
                // Naming the worker thread makes it identifiable in logs and thread dumps.
                Thread.currentThread().setName("EditSpeechActivity.exportSpeechToThread");
                for (File f : files) {
                    File toFile = new File(folder + "/" + f.getName());
                    if (AppHelper.copyFile(f, toFile)) {
                        // res is appended on the worker thread and only read in onExportFinished
                        // after the task ends.
                        res.append("  ").append(f.getName()).append("\n");
                    }
                }
                return 0;
            }

            protected void onExportFinished(Integer result) {
                try {
                    // The dialog is dismissed only while the activity is alive; any exception here
                    // is swallowed so the message step cannot crash.
                    if (pd != null && AppHelper.isActivityAlive(EditSpeechActivity.this))
                        pd.dismiss();
                    AppLog.showMessage(EditSpeechActivity.this, res.toString());
                } catch (Exception e) { /* ignore */ }

            }
        }.execute(0);
    }

    /**
     * Lists the replace-xxx.txt files in the chosen folder and asks for confirmation, showing
     * their names. On OK it copies them into configDir on a background task. The list is reloaded
     * afterwards only if the activity is still alive.
     */
    void importSpeech(String folder) {
        folderPath = folder;
        final StringBuilder listing = new StringBuilder(getString(R.string.hts_speech_import));
        final File[] files = new File(folder).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) return false;
                String fn = file.getName().toLowerCase();
                if (fn.matches("replace-...\\.txt")) {
                    String lang = fn.substring(8, 11);
                    try {
                        //noinspection UnusedDeclaration
                        Locale loc = new Locale(lang);
                        // The filter also builds the listing shown in the confirm dialog, so each
                        // accepted name appears in it once.
                        listing.append("  ").append(file.getName()).append("\n");
                        return true;
                    } catch (Exception e) { /* do nothing */ }
                }
                return false;
            }
        });
        if (files == null || files.length < 1) {
            AppLog.showMessage(this, R.string.hts_nothing_import);
            return;
        }
        listing.append("\n").append(getString(R.string.hts_continue));
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        confirm.setMessage(listing.toString());
        confirm.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                final ProgressDialog pd = ProgressDialog.show(EditSpeechActivity.this, null,
                        getString(R.string.hts_wait), true, false);
                new AsyncTask<Integer, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Integer[] integers) {
                        return importFiles(integers);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        onImportFinished(result);
                    }

                    protected Integer importFiles(Integer... integers) {
                        Thread.currentThread().setName("EditSpeechActivity.importSpeechFromThread");
                        for (File f : files) {
                            // Files keep their names, so each goes to the path its language's file
                            // uses in configDir.
                            File toFile = new File(configDir + "/" + f.getName());
                            AppHelper.copyFile(f, toFile);
                        }
                        return 0;
                    }

                    protected void onImportFinished(Integer result) {
                        if (pd != null && AppHelper.isActivityAlive(EditSpeechActivity.this)) {
                            pd.dismiss();
                            // Reloading picks up the imported file for the current language.
                            reloadEntries();
                            updateLayoutState();
                        }
                    }
                }.execute(0);
            }
        });
        confirm.setNegativeButton(android.R.string.cancel, null);
        if (AppHelper.isActivityAlive(this)) confirm.create().show();
    }

    /**
     * Enters edit mode, the reverse of updateLayoutState. In portrait the edit panel replaces the
     * list; in landscape the list is disabled and dimmed to half opacity while the edit panel is
     * enabled. The menu is invalidated so search is hidden.
     */
    private void enterEditMode() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.edit_list).setVisibility(View.GONE);
            findViewById(R.id.edit_repl_item).setVisibility(View.VISIBLE);
        } else {
            listView.setEnabled(false);
            try {
                //noinspection deprecation
                listView.setAlpha(0.5f);
            } catch (NoSuchMethodError e) { /* okay, it happens */ }
            setViewEnabledRecursive(findViewById(R.id.edit_item),true);
        }
        editing = true;
        invalidateOptionsMenu();
    }

    /**
     * Sets enabled on v and, through the ViewGroup cast, on all its descendants; for a leaf view
     * the cast throws after v itself has been set, and catching it ends that branch. Disabling
     * also clears focus.
     */
    static void setViewEnabledRecursive(View v, boolean enabled) {
        try {
            v.setEnabled(enabled);
            if (!enabled) v.clearFocus();
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); ++i)
                setViewEnabledRecursive(vg.getChildAt(i), enabled);
        } catch (Exception e) { /* one of cast exceptions, ignore it */ }
    }

    /**
     * Returns true unless spinner position 2 is selected and the pattern fails to compile. The
     * error is shown in a monospace dialog so the caret line of the PatternSyntaxException message
     * stays aligned under the pattern.
     */
    private boolean validateRegex() {
        int type = searchKindSpinner.getSelectedItemPosition();
        boolean ok = true;
        if (type == 2) {
            String errMsg = "";
            try {
                Pattern.compile(editPattern.getText().toString());
            } catch (PatternSyntaxException e) {
                String msg = e.toString();
                // Keeps the text after the first colon and the space that follows it, dropping the
                // exception class name.
                errMsg = msg.substring(msg.indexOf(':') + 2);
                ok = false;
            }
            if (!ok) {
                String msg = getString(R.string.hts_regex_err) + "\n\n" + errMsg;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(msg);
                builder.setNeutralButton("OK", null);
                AlertDialog ad = builder.create();
                if (AppHelper.isActivityAlive(this)) ad.show();
                TextView tv = ad.findViewById(android.R.id.message);
                tv.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
            }
        }
        return ok;
    }

    /**
     * Saves the open form and returns true so back and up are consumed; returns false when nothing
     * is being edited.
     */
    private boolean saveIfEditing() {
        // A local that shadows the editing field: the form counts as open when the edit panel is
        // visible and its pattern field is enabled.
        boolean editing = findViewById(R.id.edit_repl_item).getVisibility() == View.VISIBLE && findViewById(R.id.editPattern).isEnabled();
        if (editing) {
            onSave(null);
            return true;
        }
        return false;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while editing saves instead of leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            if (saveIfEditing()) return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drops form changes by leaving edit mode and reloading the selected entry into the form. A
     * cancelled add, with selectedPosition at -1, falls back to the last entry, and an empty list
     * clears the form.
     */
    public void onCancel(View view) {
        updateLayoutState();
        try {
            if (selectedPosition < 0)
                selectedPosition = entries.size() - 1;
            if (selectedPosition > -1) {
                listView.performItemClick(null, selectedPosition, listView.getAdapter().getItemId(selectedPosition));
            } else {
                searchKindSpinner.setSelection(1);
                editPattern.setText("");
                editReplace.setText("");
            }
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Stores the form. An invalid regex or an empty pattern stops the save. With selectedPosition
     * at -1 a new entry is appended and becomes the selection; otherwise the selected entry is
     * updated in place. The file is written straight away, then the list leaves edit mode and the
     * entry is clicked again.
     */
    public void onSave(View view) {
        if (!validateRegex())
            return;
        String pat = editPattern.getText().toString();
        if (pat.length() == 0)
            return;
        String repl = editReplace.getText().toString();
        ReplacementEntry re;
        if (selectedPosition < 0) {
            // The new entry will sit at the current size, e.g. index 4 in a list of four.
            selectedPosition = entries.size();
            re = new ReplacementEntry(searchKindSpinner.getSelectedItemPosition(), pat, repl);
            entries.add(re);
        } else {
            re = entries.get(selectedPosition);
        }
        re.setType(searchKindSpinner.getSelectedItemPosition());
        // A type 0 or 1 entry with match-words ticked is stored as the type 2 regex from
        // wholeWordPattern.
        if (re.getType() < 2 && matchWordsBox.isChecked()) {
            pat = wholeWordPattern(re.getType(), pat);
            re.setType(2);
        }
        re.pattern = pat;
        re.replacement = repl;
        saveReplacements();
        adapter.notifyDataSetChanged();
        updateLayoutState();
        try {
            listView.performItemClick(null, selectedPosition, listView.getAdapter().getItemId(selectedPosition));
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * The regex that stores a type 0 or 1 match-words pattern: the literal quoted and bounded by
     * \b, case-insensitive for type 1. selectEntry reads this shape back.
     */
    private static String wholeWordPattern(int type, String pat) {
        // Type 1 and cat give (?i)\b\Qcat\E\b, and type 0 gives \b\Qcat\E\b; \Q...\E makes the
        // word's characters literal.
        return (type == 1 ? "(?i)\\b\\Q" : "\\b\\Q") + pat + "\\E\\b";
    }

    /**
     * The support and framework up navigation both use the same parent intent.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        return getParentIntent();
    }

    @Override
    public Intent getParentActivityIntent() {
        return getParentIntent();
    }

    /**
     * If a parentActClass extra is present, whatever its value, the parent is a settings activity
     * loaded by class name. If the extra is absent or the class cannot be found, the voice
     * selector is used. CLEAR_TOP with SINGLE_TOP returns to an existing parent instance instead
     * of stacking a new one.
     */
    private Intent getParentIntent() {
        String s = getIntent().getStringExtra("parentActClass");
        Intent i = null;
        if (s != null) {
            try {
                i = new Intent(this, Class.forName("com.weldabex.avar.SettingsActivity"));
            } catch (ClassNotFoundException e) { /* do nothing */ }
        }
        if (i == null) {
            i = new Intent(this, VoiceSelectorActivity.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    /**
     * Returns true only when write access to external storage is granted. Otherwise it explains
     * the need, requests the permission with code 123 when the user taps next, and returns false
     * so the caller stops. The action resumes from onRequestPermissionsResult.
     */
    boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.hts_storage_perm_prompt);
            builder.setNeutralButton(R.string.hts_next, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(EditSpeechActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                    if (AppHelper.isActivityAlive(EditSpeechActivity.this))
                        dialog.dismiss();
                }
            });
            Dialog dialog = builder.create();
            dialog.setCancelable(false);
            if (AppHelper.isActivityAlive(this))
                dialog.show();
            return false;
        }
    }

    /**
     * On a grant the remembered menu item runs again, so export or import continues to the folder
     * dialog; a denial shows a notice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123 && grantResults.length > 0) { // empty when the request was cancelled
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.hts_no_perm);
                builder.setNeutralButton(android.R.string.ok, null);
                Dialog dialog = builder.create();
                if (AppHelper.isActivityAlive(this))
                    dialog.show();
            } else {
                if (pendingMenuItem != null) onOptionsItemSelected(pendingMenuItem);
            }
        }
    }

    /**
     * Shows a view's content description as a toast just above it. A 48 px button whose top is at
     * y = 500 gives 500 - 48 - 12 = 440, then 26 more (48/2 + 2) up to 414 when edit_list lies
     * below the screen top. Nothing is shown if edit_list is absent, but the press is still
     * consumed.
     */
    private View.OnLongClickListener descriptionToastListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final CharSequence desc = v.getContentDescription();
            Toast t = Toast.makeText(EditSpeechActivity.this, desc, Toast.LENGTH_SHORT);
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            int x = loc[0];
            int y = loc[1] - v.getHeight() - v.getHeight() / 4;
            View p = findViewById(R.id.edit_list);
            if (p != null) {
                p.getLocationOnScreen(loc);
                if (loc[1] > 0) y -= (v.getHeight() / 2 + 2);
                t.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
                t.show();
            }
            return true; // signal that it's handled
        }
    };

}
