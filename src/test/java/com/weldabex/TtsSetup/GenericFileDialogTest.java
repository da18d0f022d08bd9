/*
 * Drives the file dialog through a temporary tree by clicking list rows: folders open, the parent
 * row goes up, and a file click is ignored when a folder must be returned. Select answers with the
 * current folder's path, and Back cancels.
 */
package com.weldabex.TtsSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GenericFileDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the adapter rather than child views, so rows that are off screen count too.
     */
    private static List<Object> shown(ListView l) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            items.add(l.getAdapter().getItem(i));
        return items;
    }

    @Test
    public void walksFoldersShowsFilteredFilesAndReturnsTheFolder() throws IOException {
        File a = tmp.newFolder("a");
        new File(a, "b").mkdir();
        new File(a, "x.txt").createNewFile();
        new File(a, "y.pdf").createNewFile();
        // Starts at the temporary root, asks for a folder and lets only txt files show.
        Intent i = new Intent().putExtra("START_PATH", tmp.getRoot().getPath()).putExtra("MUST_SELECT_DIR", true)
                .putExtra("SELECTION_MODE", 1).putExtra("FORMAT_FILTER", new String[] {"txt"});
        GenericFileDialog d = Robolectric.buildActivity(GenericFileDialog.class, i).setup().get();
        ListView l = d.findViewById(android.R.id.list);
        // The parent row comes first, and folder names carry a trailing slash.
        assertEquals(Arrays.asList("..", "a/"), shown(l));
        l.performItemClick(null, 1, 1);
        // y.pdf stays hidden by the txt filter.
        assertEquals(Arrays.asList("..", "b/", "x.txt"), shown(l));
        // Row 2 is x.txt; picking a file must not finish a dialog that has to return a folder.
        l.performItemClick(null, 2, 2);
        assertTrue(!d.isFinishing());
        l.performItemClick(null, 0, 0);
        assertEquals(tmp.getRoot().getPath(), ((TextView) d.findViewById(R.id.fd_path)).getText().toString());
        // Row 1 opens a again, and Select then returns that folder.
        l.performItemClick(null, 1, 1);
        d.findViewById(R.id.fd_select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals(a.getPath(), shadowOf(d).getResultIntent().getStringExtra("RESULT_PATH"));

        // A second dialog built from the same intent checks that Back cancels.
        GenericFileDialog back = Robolectric.buildActivity(GenericFileDialog.class, i).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }
}
