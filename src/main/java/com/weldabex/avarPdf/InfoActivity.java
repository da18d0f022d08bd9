/*
 * Shows the info layout with the app's version name filled into a string resource, and opens the
 * shared help from a button.
 */
package com.weldabex.avarPdf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** The launcher's screen: what the plug-in does, its version, and a Help button. */
public class InfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        // Left empty when the app's own package info cannot be read.
        String ver = "";
        try {
            ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        ((TextView) findViewById(R.id.info_version)).setText(getString(R.string.info_version, ver));
    }

    public void onHelp(View v) {
        MainActivity.openHelp(this);
    }
}
