package com.weldabex.avarPdf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.weldabex.TtsSetup.AppLog;

/**
 * Asks for the page range that the current page's crop is copied to. Takes and returns RANGE_FIRST
 * and RANGE_LAST; RANGE_APPLY is the id of the checked button (allPages or every2ndPage).
 */
public class CropRangeActivity extends Activity {
    private int lastPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_range);
        // Both ends default to 1 when the caller passes nothing.
        lastPage = getIntent().getIntExtra("RANGE_LAST", 1);
        ((EditText) findViewById(R.id.range_first)).setText(String.valueOf(getIntent().getIntExtra("RANGE_FIRST", 1)));
        ((EditText) findViewById(R.id.range_last)).setText(String.valueOf(lastPage));
    }

    public void onOk(View v) {
        String first = ((EditText) findViewById(R.id.range_first)).getText().toString().trim();
        String last = ((EditText) findViewById(R.id.range_last)).getText().toString().trim();
        if (first.isEmpty() || last.isEmpty()) {
            AppLog.showMessage(this, R.string.range_empty);
            return;
        }
        int firstPg, lastPg;
        try {
            firstPg = Integer.parseInt(first);
            lastPg = Integer.parseInt(last);
        } catch (NumberFormatException e) { // too long for an int: outside the document too
            // Zero fails the firstPg < 1 check below, so numbers that cannot be parsed get the
            // same range message.
            firstPg = lastPg = 0;
        }
        // Accepts 1 <= first <= last <= lastPage. With 10 pages, 3-10 and 4-4 pass, while 0-5, 6-4
        // and 3-12 fail.
        if (firstPg > lastPg || firstPg < 1 || lastPg > lastPage) {
            AppLog.showMessage(this, getString(R.string.range_wrong, lastPage));
            return;
        }
        Intent result = new Intent();
        result.putExtra("RANGE_FIRST", firstPg);
        result.putExtra("RANGE_LAST", lastPg);
        // RadioGroup returns -1 here when no button is checked.
        result.putExtra("RANGE_APPLY", ((RadioGroup) findViewById(R.id.range_apply)).getCheckedRadioButtonId());
        setResult(RESULT_OK, result);
        finish();
    }

    public void onCancel(View v) {
        // Finishing without setResult gives the caller RESULT_CANCELED.
        finish();
    }
}
