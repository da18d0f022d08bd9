/*
 * Opens InfoActivity at once and finishes itself, so this screen does not stay in the back stack.
 */
package com.weldabex.avarPdf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
        finish();
    }
}
