/*
 * Lets the user pick an installed speech engine from the list VoiceSelectorActivity supplies and
 * open that engine's voice-data installer, or shows a search prompt when no engines are listed.
 * The spinner listener stores selectedIndex, which the add-voice button reads later, and rewrites
 * the quality label. The search button opens a help page, falling back to SimpleBrowserActivity.
 */
package com.weldabex.TtsSetup;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@TargetApi(14)
public class AddVoiceActivity extends AppCompatActivity {
	private ArrayList<VoiceSelectorActivity.EngineEntry> engines = VoiceSelectorActivity.getEngines();

	private int selectedIndex = 0;
	private boolean darkTheme = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme comes from the "isDarkTheme" extra and must be set before super.onCreate and
		// setContentView so the inflated views use it.
		Intent i = getIntent();
		darkTheme = i.getBooleanExtra("isDarkTheme", false);
		if (darkTheme) {
			this.setTheme(R.style.Theme_AppCompat);
		} else {
			this.setTheme(R.style.Theme_AppCompat_Light);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_lang_voice);
		final TextView engQuality = findViewById(R.id.eng_quality);

		// With no engines, the found-engines text and back prompt are hidden and the spinner and
		// add button get no listeners; only the search button below is wired.
		if (engines == null || engines.size() <= 0) {
			findViewById(R.id.hts_engines_found).setVisibility(View.GONE);
			findViewById(R.id.hts_back_prompt).setVisibility(View.GONE);
			((TextView)findViewById(R.id.hts_engsearch_prompt)).setText(R.string.hts_engsearch_prompt);
		}
		else {
			final Spinner sp = findViewById(R.id.tts_engines);

			List<String> list = new ArrayList<String>();
			for (int ii = 0; ii < engines.size(); ++ii)
				list.add(engines.get(ii).getLabel());
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(dataAdapter);
			sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					selectedIndex = arg2;
					String quality = engQuality.getText().toString();
					// Priority maps to a tts_quality entry by hundreds: priority 300 gives index
					// 2, 150 gives index 0, and anything below 100 gives -1, which hides the
					// label.
					int qualityIndex = (engines.get(arg2).getPriority() / 100) - 1;
					int colonPos = quality.lastIndexOf(":");
					String[] qualList = getResources().getStringArray(R.array.tts_quality);
					// The label text up to and including its last colon is kept as the caption and
					// the quality name is appended; with no colon the label is hidden.
					if (colonPos > -1 && qualityIndex >= 0 && qualityIndex < qualList.length) {
						quality = quality.substring(0, colonPos + 1) + " " + qualList[(engines.get(arg2).getPriority() / 100) - 1];
						engQuality.setVisibility(View.VISIBLE);
						engQuality.setText(quality);
					} else
						engQuality.setVisibility(View.GONE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			final AddVoiceActivity aact = this;
			Button btn = findViewById(R.id.add_voice);
			btn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					try {
						String pkg = engines.get(selectedIndex).getName();
						// These four packages get the INSTALL_TTS_DATA action only after the user
						// confirms a dialog, and only when AppHelper.isInstallAllowed is true;
						// otherwise a message is shown instead.
						if ("com.svox.pico".equals(pkg) || "nuance.tts".equals(pkg)
								|| "com.reecedunn.espeak".equals(pkg)
								|| "com.googlecode.eyesfree.espeak".equals(pkg)) {
							if (AppHelper.isInstallAllowed()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(aact);
								builder.setMessage(R.string.hts_tts_inst_no);
								builder.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
											                    int which) {
												Intent intg = new Intent(
														"android.speech.tts.engine.INSTALL_TTS_DATA");
												// selectedIndex is read when the user confirms, so
												// the spinner's selection at that moment decides the
												// target package.
												intg.setPackage(engines.get(selectedIndex).getName());
												startActivity(intg);
											}
										});
								builder.setNegativeButton(android.R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
											                    int which) {
											}
										});
								AlertDialog alert = builder.create();
								alert.show();
							} else {
								// Show only the first sentence of the prompt
								String prompt = getString(R.string.hts_tts_inst_no);
								// Cuts the prompt after its first period; with no period, indexOf
								// gives -1 and the result is empty.
								prompt = prompt.substring(0, prompt.indexOf('.') + 1);
								AppLog.showMessage(aact, prompt);
							}
						} else {
							Intent inte = null;
							try {
								// One package is launched at its own WelcomeActivity component,
								// while another only shows a message and returns without starting
								// anything.
								if ("com.ivona.tts".equals(pkg))
									inte = new Intent().setComponent(new ComponentName(pkg, pkg + ".WelcomeActivity"));
								else if ("com.ivona.tts.oem".equals(pkg)) {
									AppLog.showMessage(aact, R.string.hts_ivona_oem);
									return;
								}
							} catch (Exception e1) { }
							// Every other engine gets the INSTALL_TTS_DATA action restricted to
							// its own package.
							if (inte == null) {
								inte = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
								inte.setPackage(engines.get(selectedIndex).getName());
							}
							startActivity(inte);
						}
					} catch (Exception e) {
						// Any exception from the lookup or startActivity, such as
						// ActivityNotFoundException when the engine has no installer, ends in this
						// toast.
						Toast.makeText(aact,
								getResources().getString(R.string.hts_no_inst_data),
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		
		Button hbtn = findViewById(R.id.eng_search);
		hbtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The help page is requested in the language code of the device's default locale.
				String url = "http://www.ttsapp.example/TtsSetup/tts_setup.html?hl="
						+ TtsSettings.getLangCode(Locale.getDefault());
				try {
					Intent iu = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(iu);
					// Reached only if startActivity did not throw, and ends this app's process.
					System.exit(0);
				}
				catch (ActivityNotFoundException ex) {
					// With no activity for ACTION_VIEW, the URL goes to SimpleBrowserActivity as
					// its "url" extra.
					Intent ii = new Intent(AppHelper.getAppContext(), SimpleBrowserActivity.class);
					ii.putExtra("url", url);
					startActivity(ii);
				}
			}
		});
	}
}
