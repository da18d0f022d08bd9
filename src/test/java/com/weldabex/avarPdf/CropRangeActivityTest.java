/*
 * Checks that OK on the range screen keeps the screen open and shows a toast for three inputs: an
 * empty first field, a first page after the last, and a last page too large for an int.
 */
package com.weldabex.avarPdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CropRangeActivityTest {
    @Test
    public void refusesAnEmptyFieldAndAFirstPageAfterTheLast() {
        Intent i = new Intent().putExtra("RANGE_FIRST", 2).putExtra("RANGE_LAST", 5);
        CropRangeActivity a = Robolectric.buildActivity(CropRangeActivity.class, i).setup().get();
        EditText first = a.findViewById(R.id.range_first);
        first.setText("");
        a.onOk(null);
        assertFalse(a.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());

        first.setText("4");
        ((EditText) a.findViewById(R.id.range_last)).setText("3");
        // Clearing the toasts makes the next check prove that a new toast appeared, not the one
        // left by the empty field.
        ShadowToast.reset();
        a.onOk(null);
        assertFalse(a.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());

        first.setText("1");
        ((EditText) a.findViewById(R.id.range_last)).setText("99999999999");
        a.onOk(null);
        assertFalse(a.isFinishing());
        // 99999999999 exceeds int's 2147483647, yet the expected text is range_wrong formatted
        // with 5, the RANGE_LAST the screen was opened with.
        assertEquals(a.getString(R.string.range_wrong, 5), ShadowToast.getTextOfLatestToast());
    }
}
