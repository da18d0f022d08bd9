/*
 * Checks the message dialog, which is built entirely from intent extras: title, text, radio
 * choices, an optional number field and button labels. Button callbacks sit in a static registry
 * under an id passed in the intent; the dialog runs the matching callback and finishes, and the
 * entry is gone once the activity is destroyed. A named do-not-show option keeps its checkbox
 * state for later dialogs.
 */
package com.weldabex.TtsSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MsgActivityTest {
    /**
     * Runs the full setup lifecycle so that views and title exist before the test reads them.
     */
    private static ActivityController<MsgActivity> start(Intent i) {
        return Robolectric.buildActivity(MsgActivity.class, i).setup();
    }

    @Test
    public void showsTextsChoicesAndTheNumberField() {
        Intent i = new Intent().putExtra("titleResId", R.string.hts_warn)
                .putExtra("msgResId", 0x7f0fffff).putExtra("msg", "Fallback text")
                .putExtra("choice0", "One").putExtra("choice1", "Two")
                .putExtra("valPrompt", "Rate").putExtra("floatVal", 1.25f).putExtra("floatFmt", "%.1f")
                .putExtra("posBtnText", "Go").putExtra("negBtnText", "Stop");
        MsgActivity a = start(i).get();
        assertEquals(a.getString(R.string.hts_warn), a.getTitle().toString());
        // The assertion expects the msg extra's text even though msgResId is also set.
        assertEquals("Fallback text", ((TextView) a.findViewById(R.id.msg_text)).getText().toString());
        RadioGroup choices = a.findViewById(R.id.msg_choices);
        assertEquals(2, choices.getChildCount());
        // With two choices, the first one starts checked.
        assertTrue(((RadioButton) choices.getChildAt(0)).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.get_float_val).getVisibility());
        // Formatting uses floatFmt in the default locale, so the expectation is built the same way
        // to hold under any locale's decimal separator.
        assertEquals(String.format(Locale.getDefault(), "%.1f", 1.25f),
                ((EditText) a.findViewById(R.id.float_val_edt)).getText().toString());
        assertEquals("Go", ((Button) a.findViewById(R.id.btn_positive)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_negative).getVisibility());
    }

    @Test
    public void buttonsRunTheirCallbacksOnceAndRememberDoNotShow() {
        final List<String> chosen = new ArrayList<>();
        // Each lambda receives the activity; the returned id is what links a dialog to this pair.
        int id = MsgActivity.CallbackRegistry.addCallback(
                activity -> chosen.add("yes"), activity -> chosen.add("no"));
        Intent i = new Intent().putExtra("msg", "Sure?").putExtra("MsgParamxIdx", id)
                .putExtra("DontShowOptName", "askAgain");
        ActivityController<MsgActivity> c = start(i);
        MsgActivity a = c.get();
        // No negBtnText is given here, yet the negative button shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_negative).getVisibility());
        ((CheckBox) a.findViewById(R.id.msg_dont_show)).setChecked(true);
        a.findViewById(R.id.btn_positive).performClick();
        assertEquals(1, chosen.size());
        assertEquals("yes", chosen.get(0));
        assertTrue(a.isFinishing());
        // Ending the lifecycle removes the registry entry, so an id serves a single dialog.
        c.pause().stop().destroy();
        assertNull(MsgActivity.CallbackRegistry.getCallback(id));

        // Same option name but no callback id: the checkbox comes back checked, and the negative
        // click runs nothing.
        MsgActivity again = start(new Intent().putExtra("msg", "Sure?").putExtra("DontShowOptName", "askAgain")).get();
        assertTrue(((CheckBox) again.findViewById(R.id.msg_dont_show)).isChecked());
        again.findViewById(R.id.btn_negative).performClick();
        assertFalse(chosen.contains("no"));
    }
}
