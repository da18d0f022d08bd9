/*
 * Lets the user walk the folder tree from a start folder and return either a file or the folder on
 * screen. onCreate reads the request extras, then showFolder fills two parallel lists, the File
 * objects in shown and their labels in the adapter, so a tapped position maps straight to its
 * File. Tapping a folder re-runs showFolder; tapping a file finishes with it unless a folder is
 * wanted, and the select button, visible only in that case, goes through onSelect. Both exits end
 * in finishWith.
 */
package com.weldabex.TtsSetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder and file chooser. Extras: START_PATH, MUST_SELECT_DIR (the folder shown is the answer),
 * SELECTION_MODE (0 a folder to write to, 1 one to read from), SET_TITLE_TEXT, FORMAT_FILTER (the
 * file extensions listed). Answers RESULT_OK with RESULT_PATH; back cancels.
 */
public class GenericFileDialog extends Activity {
    private File current;
    private boolean mustSelectDir;
    private int selectionMode;
    private String[] formatFilter;
    private final List<File> shown = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        Intent intent = getIntent();
        mustSelectDir = intent.getBooleanExtra("MUST_SELECT_DIR", false);
        // Defaults to 1, so without the extra the select button needs no write access.
        selectionMode = intent.getIntExtra("SELECTION_MODE", 1);
        formatFilter = intent.getStringArrayExtra("FORMAT_FILTER");
        String title = intent.getStringExtra("SET_TITLE_TEXT");
        if (title != null)
            setTitle(title);
        String start = intent.getStringExtra("START_PATH");
        // A missing start path, or one that is not a folder, falls back to the root.
        current = new File(start == null ? "/" : start);
        if (!current.isDirectory())
            current = new File("/");
        findViewById(R.id.fd_select).setVisibility(mustSelectDir ? View.VISIBLE : View.GONE);
        ListView list = findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // shown and the adapter's labels are built side by side in showFolder, so pos
                // indexes both.
                File f = shown.get(pos);
                if (f.isDirectory())
                    showFolder(f);
                else if (!mustSelectDir)
                    finishWith(f);
            }
        });
        showFolder(current);
    }

    private boolean isListedFile(String name) {
        // Without a filter, files are listed only when a file can be the answer.
        if (formatFilter == null)
            return !mustSelectDir;
        for (String ext : formatFilter) {
            // Case-insensitive extension test: with filter {"txt"}, "Rules.TXT" is listed and
            // "rules.txt.bak" is not.
            if (name.toLowerCase().endsWith("." + ext.toLowerCase()))
                return true;
        }
        return false;
    }

    void showFolder(File folder) {
        current = folder;
        shown.clear();
        List<String> labels = new ArrayList<String>();
        File parent = folder.getParentFile();
        // Only the root has no parent, so everywhere else the ".." row sits at position 0.
        if (parent != null) {
            shown.add(parent);
            labels.add("..");
        }
        // listFiles gives null for a folder that cannot be read, which then shows just "..".
        File[] files = folder.listFiles();
        if (files != null) {
            // Sorted, then added in two passes so every folder comes before every file.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    shown.add(f);
                    labels.add(f.getName() + "/");
                }
            }
            for (File f : files) {
                if (f.isFile() && isListedFile(f.getName())) {
                    shown.add(f);
                    labels.add(f.getName());
                }
            }
        }
        ((TextView) findViewById(R.id.fd_path)).setText(folder.getAbsolutePath());
        ((ListView) findViewById(android.R.id.list)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
    }

    public void onSelect(View v) {
        // When a folder to write to is wanted, a read-only one is refused with a toast and the
        // dialog stays open.
        if (selectionMode == 0 && !current.canWrite()) {
            AppLog.showMessage(this, R.string.hts_folder_read_only);
            return;
        }
        finishWith(current);
    }

    private void finishWith(File f) {
        Intent result = new Intent();
        // Always an absolute path, whichever way the File was reached.
        result.putExtra("RESULT_PATH", f.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }
}
