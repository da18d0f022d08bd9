/*
 * Shows a dialog-style activity whose title, message, optional numeric prompt, radio choices,
 * button texts and "don't show" checkbox all come from intent extras. Callbacks cannot travel
 * inside an intent, so callers store them in the static CallbackRegistry and pass the returned id
 * as the "MsgParamxIdx" extra. onCreate looks up that id, and each button saves the checkbox
 * state, runs its callback and finishes. onDestroy then drops the registry entry. Leaving the
 * screen finishes the dialog without running any callback.
 */
package com.weldabex.TtsSetup;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class MsgActivity extends AppCompatActivity {

    public interface Callback {
        void onChosen(MsgActivity activity);
    }

    private static class ButtonCallbacks {
        Callback positiveCallback = null;
        Callback negativeCallback = null;
    }

    public static class CallbackRegistry {
        /**
         * Starts at 1, so 0, the default when the id extra is missing, never matches a stored
         * pair.
         */
        private static final AtomicInteger nextId = new AtomicInteger(1);
        /**
         * Static, so entries outlive any one activity instance. Each entry is removed only when an
         * activity that read that id is destroyed.
         */
        private static final SparseArray<ButtonCallbacks> callbacks = new SparseArray<>();

        /** Stores the pair and returns the id to pass as the "MsgParamxIdx" extra. */
        public static int addCallback(Callback positive, Callback negative) {
            ButtonCallbacks bc = new ButtonCallbacks();
            bc.positiveCallback = positive;
            bc.negativeCallback = negative;
            int id = nextId.getAndIncrement();
            callbacks.put(id, bc);
            return id;
        }

        static ButtonCallbacks getCallback(int id) {
            return callbacks.get(id);
        }

        static void removeCallback(int id) {
            callbacks.delete(id);
        }
    }

    private Callback positiveCallback = null;
    private Callback negativeCallback = null;
    /**
     * Registry id read from the intent; it is 0 when the extra is absent.
     */
    private int requestId;

    private SharedPreferences prefs;
    private String dontShowKey = null;
    /**
     * Name of the extra that carries the preference key under which the checkbox state is stored.
     */
    private static String dontShowOptName = "DontShowOptName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night/light theme is chosen before super.onCreate so the dialog window is built with
        // it.
        SharedPreferences appPref = getSharedPreferences("avarDocPicker", MODE_PRIVATE);
        boolean appNight = appPref.getBoolean("APP_STYLE_NIGHT", false);
        setTheme(appNight ? R.style.Theme_AppCompat_Dialog_Alert
                : R.style.Theme_AppCompat_Light_Dialog_Alert);

        super.onCreate(savedInstanceState);

        // Inside that specific package, when AppSession.get() returns null, the code opens that
        // package's reference activity and closes itself instead of showing the message.
        if (AppSession.get() == null && "com.weldabex.avar".equals(
                getApplicationContext().getPackageName())) {
            Intent intent = Intent.makeMainActivity(new ComponentName("com.weldabex.avar",
                    "com.weldabex.avar.SpeakReferenceActivity"));
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.message);
        prefs = getSharedPreferences("MsgActivity", MODE_PRIVATE);
        // Every optional section starts hidden and is shown only when its extras are present.
        findViewById(R.id.btn_negative).setVisibility(View.GONE);
        findViewById(R.id.msg_choices).setVisibility(View.GONE);
        findViewById(R.id.get_float_val).setVisibility(View.GONE);

        String s = null;
        // A title resource id takes precedence. If it is 0 or the resource is not found, the plain
        // "title" string is used instead.
        int resId = getIntent().getIntExtra("titleResId", 0);
        if (resId != 0) {
            try {
                s = getString(resId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        if (s == null) {
            s = getIntent().getStringExtra("title");
        }
        if (s != null)
            setTitle(s);

        // s is reset on every path so the title text is never reused as the message when
        // "msgResId" is absent.
        resId = getIntent().getIntExtra("msgResId", 0);
        if (resId != 0) {
            try {
                s = getString(resId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                s = null;
            }
        } else {
            s = null;
        }
        if (s == null) {
            s = getIntent().getStringExtra("msg");
        }
        if (s != null) {
            TextView msgView = this.findViewById(R.id.msg_text);
            msgView.setText(s);
        }

        String valPrompt = getIntent().getStringExtra("valPrompt");
        if (valPrompt != null) {
            findViewById(R.id.get_float_val).setVisibility(View.VISIBLE);
            TextView promptView = this.findViewById(R.id.float_val_prompt);
            promptView.setText(valPrompt);
            // The default value uses the caller's format, or two decimals by default, in the
            // device locale. For example, 1.5 gives "1.50", or "1,50" in a locale that uses
            // decimal commas.
            float defFloat = getIntent().getFloatExtra("floatVal", 0F);
            String fmt = getIntent().getStringExtra("floatFmt");
            EditText valEdit = this.findViewById(R.id.float_val_edt);
            if (fmt == null)
                fmt = "%.2f";
            String defStr = String.format(Locale.getDefault(), fmt, defFloat);
            valEdit.setText(defStr);
        }

        RadioGroup g = findViewById(R.id.msg_choices);
        LinearLayout.LayoutParams lp = null;
        // Reads up to 16 extras, "choice0" through "choice15". The group is made visible and the
        // layout params are created only when "choice0" is present.
        for (int i = 0; i < 16; ++i) {
            String text = getIntent().getStringExtra("choice" + i);
            if (text != null) {
                RadioButton rb = new RadioButton(this);
                if (i == 0) {
                    g.setVisibility(View.VISIBLE);
                    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                rb.setText(text);
                g.addView(rb, -1, lp);
            }
            // Once params exist, the first radio button is selected, so the first choice is the
            // default selection.
            if (lp != null)
                g.check(g.getChildAt(0).getId());
        }
        // With a key, the checkbox shows its stored state, defaulting to unchecked. Without one,
        // the checkbox is hidden and nothing is ever saved.
        dontShowKey = getIntent().getStringExtra(dontShowOptName);
        CheckBox dontShow = findViewById(R.id.msg_dont_show);
        if (dontShowKey != null) {
            dontShow.setChecked(prefs.getBoolean(dontShowKey, false));
        } else {
            dontShow.setVisibility(View.GONE);
        }

        requestId = getIntent().getIntExtra("MsgParamxIdx", 0);

        // An unknown or already removed id yields null, leaving both callbacks null so either
        // button just closes the dialog.
        ButtonCallbacks bc = CallbackRegistry.getCallback(requestId);
        if (bc != null) {
            positiveCallback = bc.positiveCallback;
            negativeCallback = bc.negativeCallback;
            if (negativeCallback != null)
                findViewById(R.id.btn_negative).setVisibility(View.VISIBLE);
        }

        String sBtn = getIntent().getStringExtra("posBtnText");
        if (sBtn != null) {
            Button positiveBtn = findViewById(R.id.btn_positive);
            positiveBtn.setText(sBtn);
        }
        sBtn = getIntent().getStringExtra("negBtnText");
        if (sBtn != null) {
            Button cancelBtn = findViewById(R.id.btn_negative);
            cancelBtn.setText(sBtn);
            // A negative button text shows the button even when no negative callback was
            // registered.
            cancelBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the checkbox state asynchronously through apply(). Both button handlers call it
     * before their callback runs.
     */
    private void saveDontShowChoice() {
        if (dontShowKey != null) {
            CheckBox dontShow = findViewById(R.id.msg_dont_show);
            prefs.edit().putBoolean(dontShowKey, dontShow.isChecked()).apply();
        }
    }

    /**
     * The callback receives this activity before finish(), while its views, such as the entered
     * value or checked choice, can still be read.
     */
    public void onClickPositive(View v) {
        saveDontShowChoice();

        if (positiveCallback != null) {
            positiveCallback.onChosen(this);
        }
        finish();
    }

    public void onClickNegative(View v) {
        saveDontShowChoice();

        if (negativeCallback != null) {
            negativeCallback.onChosen(this);
        }
        finish();
    }

    /**
     * Finishes whenever the dialog loses the foreground without already finishing, so it does not
     * linger in the back stack. No callback runs on this path.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!isFinishing())
            finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the registry entry for this request whether or not a button was pressed.
        CallbackRegistry.removeCallback(requestId);
        // With "exitApp", the process is terminated with status 1 about 500 ms after destruction.
        if (getIntent().getBooleanExtra("exitApp", false)) {
            Handler h = new Handler();
            h.postDelayed(new Runnable(){
                @Override
                public void run() {
                    System.exit(1);
                }
            }, 500);
        }
    }
}
