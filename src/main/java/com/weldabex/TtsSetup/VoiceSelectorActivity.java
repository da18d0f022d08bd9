/*
 * Lets the user pick a text-to-speech engine and voice for each language, then returns the choice
 * to the caller and stores it per language in TtsSettings. onCreate applies the theme and
 * settings, and setupVoiceManager builds the mode spinner; choosing local mode with no cached
 * language list starts loadEngines. tryNextEngine then walks the engines one at a time, and
 * initListener, noResponseTimeout and the CHECK_TTS_DATA result in onActivityResult each record
 * voices and call it again until completeSetup builds the sorted language list. Picking a language
 * fills the voice spinner through setupVoiceSpinner, picking a voice plays a sample through
 * testVoice, and finishWithSelection reports the result. The engine list, language list, cursor
 * and selection are static and shared, and a null languages list is the signal to reload
 * everything.
 */
package com.weldabex.TtsSetup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.weldabex.TtsSetup.EditSpeech.EditSpeechActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(14)
public class VoiceSelectorActivity extends Activity implements View.OnClickListener {


  /**
   * Request codes that tell results apart in onActivityResult; requestEditSpeech matches none of
   * its branches, so that result only runs the engines null check.
   */
  private final int requestCheckData = 101;
  private final int requestSampleText = 102;
  private final int requestAddLang = 103;
  private final int requestEditSpeech = 104;
  
  /**
   * One entry of the language spinner. compareTo sorts by display label, ignoring case, so the
   * spinner lists languages alphabetically, and two codes with the same label compare equal.
   */
  class LanguageOption implements Comparable {
    String code; // 3-letter
    String label; // display name
    
    /**
     * Receives a language code such as the 3-letter codes built in completeSetup; the label is the
     * language's display name in the default locale.
     */
    LanguageOption(String amLangName) {
      Locale loc = new Locale(amLangName);
      code = TtsSettings.getLangCode(loc);
      label = loc.getDisplayLanguage();
    }

    @Override
    public int compareTo(Object another) {
      return compareName((LanguageOption)another);
    }

    public int compareName(LanguageOption other) {
      return label.compareToIgnoreCase(other.label);
    }
  }
  
  /**
   * One installed engine with two parallel lists: index i of voices and index i of locales
   * describe the same voice, and setupVoiceSpinner and finishWithSelection rely on that pairing.
   * Both add methods append to the two lists together to keep it.
   */
  static class EngineEntry {
    private TextToSpeech.EngineInfo info;
    private ArrayList<VoiceEntry> voices = new ArrayList<VoiceEntry>();
    private ArrayList<String> locales = new ArrayList<String>(); // language codes, one per voice
    private final int priority;
    
    EngineEntry(TextToSpeech.EngineInfo info1) {
      info = info1;
      // The priority is fixed per package name and becomes the default priority of voices added
      // through addLocale; setupVoiceSpinner preselects the highest one. For example
      // "com.svox.pico" gets 200, so its voices lose to those of any unlisted engine, which gets
      // 300.
      if ("com.googlecode.eyesfree.espeak".equals(info.name))
        priority = 100;
      else if ("com.reecedunn.espeak".equals(info.name))
        priority = 100;
      else if ("com.svox.pico".equals(info.name))
        priority = 200;
      else if ("com.acapelagroup.android.tts".equals(info.name))
        priority = 500;
      else if ("com.ivona.tts".equals(info.name))
        priority = 500;
      else if ("nuance.tts".equals(info.name))
        priority = 400;
      else if ("com.svox.classic".equals(info.name))
        priority = 300;
      else if ("com.google.android.tts".equals(info.name))
        priority = 400;
      else
        priority = 300;
    }

    /**
     * Used for voices known only by a locale string (the CHECK_TTS_DATA result or the package-name
     * scan): the locale variant becomes the voice name, there is no Voice object, and the entry is
     * marked normal quality and not network-bound.
     */
    void addLocale(String locStr) {
      Locale loc = TtsSettings.parseLocale(locStr);
      voices.add(new VoiceEntry(loc.getVariant(), loc, priority, Voice.QUALITY_NORMAL, false, new HashSet<String>()));
      locales.add(TtsSettings.getLangCode(loc, false));
    }
    
    /**
     * Lollipop path: each platform Voice adds one entry plus its language code, in the set's
     * iteration order.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void addVoices(Set<Voice> vi) {
      for (Voice v : vi) {
        voices.add(new VoiceEntry(v));
        locales.add(TtsSettings.getLangCode(v.getLocale(), false));
      }
    }

    int getPriority() {
      return priority;
    }

    String getName() {
      return info.name;
    }

    String getLabel() {
      return info.label;
    }  
  }

  /**
   * Static, so the loaded engines survive between instances of this activity; setupVoiceSpinner
   * and getEngines read it after loading.
   */
  private static ArrayList<EngineEntry> engines = null;

  /**
   * Cursor of tryNextEngine: -1 before the first engine, equal to engines.size() once the walk is
   * done. Every callback checks the range before indexing with it.
   */
  private static int engineIndex;

  /**
   * null means the lists must be rebuilt; clearLanguages, finishWithSelection and onPause (when
   * finishing) reset it.
   */
  private static List<LanguageOption> languages = null;

  private TextToSpeech tts;
  /**
   * Index into selectedEntry.voices and selectedEntry.locales, not a spinner position; -1 means
   * nothing is selected.
   */
  private static int selectedVoiceIndex;
  private static EngineEntry selectedEntry;
  /**
   * Forwarded to the edit and add-voice activities so they use the same theme.
   */
  private boolean darkTheme =false;
  
  /* Forces the language list to be rebuilt */
  public static void clearLanguages() {
    languages = null;
  }

  @Override 
  public void onCreate(Bundle savedInstanceState) {

    // The theme must be set before super.onCreate so the views created afterwards use it.
    darkTheme = getIntent().getBooleanExtra("isDarkTheme", false);
    if (darkTheme)
      setTheme(R.style.CustomHoloThemeDark);
    else
      setTheme(R.style.CustomHoloThemeLight);

    super.onCreate(savedInstanceState);

    SharedPreferences appPrefs = getSharedPreferences("atVoice", MODE_PRIVATE);
    // Read before setupVoiceManager so the checkbox and the network-voice filter in initListener
    // follow the stored choice.
    useNetVoices = appPrefs.getBoolean("UseNetVoices", false);
    
    String cfgFilePath = getIntent().getStringExtra("com.weldabex.TtsSetup.CONFIG_DIR");
    // Switching the data directory first makes the TtsSettings prefs read in setupVoiceManager
    // come from the caller's configuration.
    if (cfgFilePath != null)
      TtsSettings.setDataDir(cfgFilePath);
    setupVoiceManager();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }



  /*
   * Language selector method
   */
  private void setupVoiceManager() {
    // Created once and reused, because onNetVoices calls this method again; tryNextEngine posts
    // the engine timeout on it.
    if (handler==null)
      handler = new Handler();

    setContentView(R.layout.voice_sel);
    
    int configVoiceManager = TtsSettings.getPrefs().getInt("VoiceManager", 0); // 0 = local, 1 = system
    Spinner vmsp = findViewById(R.id.sel_vmanager);
    List<String> voiceMgrs = new ArrayList<String>();
    voiceMgrs.add(getString(R.string.hts_vmgr_local));
    voiceMgrs.add(getString(R.string.hts_vmgr_system));
    
    CheckBox chkNetVoices = findViewById(R.id.net_voices);
    chkNetVoices.setChecked(useNetVoices);
    
    ArrayAdapter<String> vm_adapter;
    vm_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, voiceMgrs);
    vm_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    vmsp.setAdapter(vm_adapter);
    // The mode choice is stored at once. Position 1 shows the system settings panel and hides the
    // manager. Position 0 shows the manager and, only when no language list exists, clears engines
    // and selection, shows the wait view and starts loading; completeSetup later swaps the wait
    // view for the main view.
    vmsp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        TtsSettings.getPrefs().edit().putInt("VoiceManager", pos).commit();
        findViewById(R.id.tts_setting_panel).setVisibility(pos==1 ? View.VISIBLE : View.GONE);
        if (pos == 0) {
          findViewById(R.id.vmanager).setVisibility(View.VISIBLE);
          if (languages==null) {
            findViewById(R.id.wait).setVisibility(View.VISIBLE);
            findViewById(R.id.main).setVisibility(View.GONE);
            
            engines = new ArrayList<EngineEntry>();
            languages = new ArrayList<LanguageOption>();
            selectedVoiceIndex = -1;
            selectedEntry = null;
            loadEngines();
          }
        } else {
          findViewById(R.id.vmanager).setVisibility(View.GONE);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });
    // The listener runs for this position, so the stored mode decides whether loading starts.
    vmsp.setSelection(configVoiceManager);
    
  }

  /*
   * Load voices and languages for each TTS engine
   */
  
  private void loadEngines() {
    // The first ++engineIndex in tryNextEngine then yields 0.
    engineIndex = -1;

    // A null list means no quick list is available and a TextToSpeech instance is asked instead;
    // an empty list ends the activity.
    List<TextToSpeech.EngineInfo> engs = TtsUtils.listEngines(this);
    if (engs != null) {
      AppLog.log("FAST engines.size() = " + engs.size());
      if (engs.size() > 0) {
        for (TextToSpeech.EngineInfo ei : engs) {
          AppLog.log("- " + ei.name + " : " + ei.label);
          engines.add(new EngineEntry(ei));
        }
        tryNextEngine();
      } else
        finish();
    } else {
      // no quick list available, ask a TextToSpeech instance for its engines
      if (tts != null) {
        TtsUtils.shutdown(tts);
      }
      // A temporary instance used only to read getEngines. On platforms without that method the
      // NoSuchMethodError leaves an empty list and the activity finishes. It is shut down before
      // tryNextEngine, which creates its own instance per engine.
      tts = TtsUtils.createTts(this, new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
          if (tts != null) {
            AppLog.log("getEnginesAndLangs(), current engine = " + AppHelper.getCurrentEngine(tts));
            List<TextToSpeech.EngineInfo> engs = null;
            try {
              engs = tts.getEngines();
            } catch (NoSuchMethodError e) {
              engs = new ArrayList<TextToSpeech.EngineInfo>();
            }

            TtsUtils.shutdown(tts);
            AppLog.log("in getEnginesAndLangs(), myTts = null");
            tts = null;

            AppLog.log("engines.size() = " + engs.size());
            if (engs.size() > 0) {
              for (TextToSpeech.EngineInfo ei : engs) {
                AppLog.log("- " + ei.name + " : " + ei.label);
                engines.add(new EngineEntry(ei));
              }
              tryNextEngine();
            }
            else
              finish();
          } else {
            AppLog.log("myTts is null in processNextTtsEngine()!");
            finish();
          }
        }
      }, null); // end of myTts initialization    
    }
  }
  

  /**
   * Starts the asynchronous check of the next engine and returns; initListener, noResponseTimeout
   * or onActivityResult later call back here to continue. The loop breaks after an instance is
   * created, leaving engineIndex inside the list so completeSetup is not called yet. Engines that
   * timed out before are skipped without a retry. Once the cursor passes the end, completeSetup
   * runs.
   */
  private void tryNextEngine() {
    while (++engineIndex < engines.size()) {
      String eng = engines.get(engineIndex).getName();
      
      if (skippedEngines.indexOf(eng) >= 0)
          continue; // we already knew this one did not respond
      
      // This one engine is handled synchronously, without creating a TextToSpeech instance, and
      // the loop moves on directly.
      if (eng.equals("com.ivona.tts")) {
        // IVONA voices are taken from the names of the packages sharing the engine's uid
        try {
          PackageManager pm = getPackageManager();
          String pkgList[] = pm.getPackagesForUid(pm.getApplicationInfo(eng, 0).uid);
          // Matches package names with this prefix that end in three dot-separated parts, e.g.
          // "com.ivona.tts.voice.en.us.abc" gives "en-us-ABC", which addLocale parses into a
          // locale.
          Pattern pv = Pattern.compile("^com\\.ivona\\.tts\\.voice.*\\.([^.]+)\\.([^.]+)\\.([^.]+)$");
          for (String p : pkgList) {
            Matcher mv = pv.matcher(p);
            if (mv.matches()) {
              String threeLang = mv.group(3).toUpperCase();
              String voiceName = mv.group(1) + "-" + mv.group(2) + "-" + threeLang;
              engines.get(engineIndex).addLocale(voiceName);
              AppLog.log("IVONA voice = " + p);
            }
          }
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        continue;
      }

      // The previous instance is released first so only one engine is bound at a time; a null
      // result skips this engine.
      try {
        if (tts != null)
          TtsUtils.shutdown(tts);
        tts = TtsUtils.createTts(AppHelper.getAppContext(), initListener, eng);
        if (tts == null) continue;
        // If the engine does not call back within 15000 ms, noResponseTimeout skips it;
        // initListener removes this callback when the engine answers.
        handler.postDelayed(noResponseTimeout, 15000);
        break;
      } catch (Exception e) {
        AppLog.log("Exception in TTS creation: " + engines.get(engineIndex).getName());
        e.printStackTrace();
      }
    }
    if (engineIndex >= engines.size())
      completeSetup();
  }
  
  Handler handler=null;
  /**
   * Records the unresponsive engine so later reloads skip it right away; the
   * IndexOutOfBoundsException catch covers a cursor already past the end. The instance is then
   * released and the walk continues.
   */
  Runnable noResponseTimeout = new Runnable() {

    @Override
    public void run() {
      try {
        AppLog.log("TTS engine timeout: " + engines.get(engineIndex).getLabel() + " (" + engines.get(engineIndex).getName() + ")");
        skippedEngines.add(engines.get(engineIndex).getName());
      } catch (IndexOutOfBoundsException ex) { 
      }
      TtsUtils.shutdown(tts);
      AppLog.log("in noTtsResponse, setting myTts to null.");
      tts = null;
      tryNextEngine();
    }
  };
  
  /**
   * Static and never emptied in this class, so a skipped engine stays skipped for as long as the
   * class stays loaded.
   */
  private static ArrayList<String> skippedEngines = new ArrayList<String>();
 
  
  private static boolean useNetVoices = false; 
  /**
   * Turning network voices on requires confirming a warning dialog; only a positive answer stores
   * true and reloads the screen, while a negative answer or cancel unticks the box again. Turning
   * them off stores false and reloads without asking. Both reloads clear the language list so the
   * engines are scanned again with the new filter.
   */
  public void onNetVoices(View v) {
    if (((CheckBox)v).isChecked()) { 
      AppHelper.showConfirm(this, R.string.hts_warn, R.string.hts_net_warning, android.R.string.yes, android.R.string.no, 0, false, new AppHelper.ConfirmListener() {
        @Override
        public void onPositive(DialogInterface dialog, boolean checked) {
          useNetVoices = true;
          SharedPreferences appPrefs = getSharedPreferences("atVoice", MODE_PRIVATE);
          appPrefs.edit().putBoolean("UseNetVoices", useNetVoices).commit();
          clearLanguages();
          setupVoiceManager();
        }
        @Override
        public void onNegative(DialogInterface dialog, boolean checked) {
          ((CheckBox)v).setChecked(false);
        }
        @Override
        public void onCancel(DialogInterface dialog) {
          ((CheckBox)v).setChecked(false);
          dialog.dismiss();
        }
      });
      
    } else {
      useNetVoices = false;
      SharedPreferences appPrefs = getSharedPreferences("atVoice", MODE_PRIVATE);
      appPrefs.edit().putBoolean("UseNetVoices", useNetVoices).commit();
      clearLanguages();
      setupVoiceManager();
    }
  }
  

  /*
   * TTS initialization step 2
   * Initialize the loaded TTS engine in order to get extra language information
   */
  private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onInit(int initStatus) {
      // Removing the timeout first keeps it from firing for an engine that did answer, which would
      // skip it and run tryNextEngine a second time.
      handler.removeCallbacks(noResponseTimeout);
      AppLog.log("ttsInit.onInit, status = " + initStatus);

      // Ignores callbacks that arrive after the instance was released or the cursor left the list.
      if (tts != null && engineIndex >= 0 && engineIndex < engines.size()) {
        if (initStatus == TextToSpeech.SUCCESS) {
          EngineEntry ee = engines.get(engineIndex);
          
          boolean gotLangs = false;
          Set<Voice> vi = null;
          try {
            // getVoices exists only from Lollipop on; on older platforms the NoSuchMethodError is
            // caught by the Error branch, gotLangs stays false and the CHECK_TTS_DATA fallback
            // runs. gotLangs is decided before network voices are filtered out, so an engine with
            // only network voices still counts as answered but adds no voices.
            vi = tts.getVoices();
            TtsUtils.shutdown(tts);
            tts = null;
            if (vi.size() > 0)
              gotLangs = true;
          
            AppLog.log("Listing voices for " + ee.getName() + " (" + ee.getLabel() + "):");
            AppLog.log("- voice count: " + vi.size());
            for (Iterator<Voice> vit = vi.iterator(); vit.hasNext(); ) {
              Voice v = vit.next();
              AppLog.log("- " + v);
              // Removing through the iterator avoids a ConcurrentModificationException while
              // walking the set.
              if (!useNetVoices && v.isNetworkConnectionRequired()) {
                vit.remove();
                AppLog.log("- - removed");
              }
            }
            if (gotLangs) {
              ee.addVoices(vi);
              tryNextEngine();
            }

          } catch (Error e) {
            e.printStackTrace();
          } catch (Exception e) {
            e.printStackTrace();
          }
          
          // Asks the engine's own package for its data check activity; the result arrives in
          // onActivityResult under requestCheckData, which continues the walk. If no such activity
          // can be started, the engine is skipped at once.
          if (!gotLangs) {
            // No voices listed, fall back to CHECK_TTS_DATA
            Intent checkIntent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            checkIntent.setPackage(ee.info.name);
            try {
              startActivityForResult(checkIntent, requestCheckData);
              AppLog.log("Sent LANG_REQUEST activity start, waiting for result..."); // result comes back in onActivityResult()
            } catch (Exception e) {
              AppLog.log("OnInit(), startActivityForResult() exc. = " + e);
              TtsUtils.shutdown(tts);
              AppLog.log("in ttsInit.onInit() 1, myTts = null");
              tts = null;
              tryNextEngine();
            }
          }
        } else {
          // A failed init skips this engine.
          TtsUtils.shutdown(tts);
          AppLog.log("in ttsInit.onInit() 2, myTts = null");
          tts = null;
          tryNextEngine();
        }
      }
    } // onInit end
  }; // end of TextToSpeech.OnInitListener

  /**
   * A null engine list means the static state is gone, so the screen is rebuilt from scratch. A
   * CHECK_TTS_DATA result adds each "availableVoices" locale to the current engine and continues
   * the walk even when no data came back. A sample text result is spoken on the instance left by
   * testVoice. Returning from AddVoiceActivity ends the process, which discards all static state
   * here.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    AppLog.log("in onActivityResult()");
    if (engines == null) {
      setupVoiceManager();
    } else if (requestCode == requestCheckData) {
      AppLog.log("- LANG_REQUEST, data = " + data);
      if (data != null) {
        ArrayList<String> voiceLangs = data.getStringArrayListExtra("availableVoices");
        if (engineIndex > -1 && engineIndex < engines.size() && voiceLangs != null) {
          EngineEntry ee = engines.get(engineIndex);

          AppLog.log("Listing voiceLocales for " + ee.getName() + " (" + ee.getLabel() + "):");
          for (String vloc : voiceLangs) {
            ee.addLocale(vloc);
            AppLog.log("- " + vloc);
          }
        }
      }
      
      TtsUtils.shutdown(tts);
      tts = null;
      tryNextEngine();
      
    } else if (requestCode == requestSampleText) {
      String sampleText = null;
      if (data != null)
        sampleText = data.getStringExtra("sampleText");
      if (sampleText == null)
        sampleText = "This is sample text in English";
      if (tts != null) {
        try {
          // A text longer than 256 characters is cut to its first 255, e.g. 300 characters become
          // 255.
          if (sampleText.length() > 256)
            sampleText = sampleText.substring(0, 255);
          TtsUtils.speak(tts, sampleText, TextToSpeech.QUEUE_FLUSH, null);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else if (requestCode == requestAddLang) {
      System.exit(0);
    }
  }


  /**
   * Runs once every engine has been tried. If the language list was reset in the meantime, loading
   * starts again through setupVoiceManager instead of showing stale data.
   */
  private void completeSetup() {
    AppLog.log("completeSetup()");
    if (languages == null) {
      setupVoiceManager();
    } else {
      findViewById(R.id.wait).setVisibility(View.GONE);
      findViewById(R.id.main).setVisibility(View.VISIBLE);
      
      // The replacement mode hides the manager controls and info texts and shows the replacement
      // button row instead of the normal one.
      if (getIntent().getBooleanExtra("com.weldabex.TtsSetup.FOR_REPLACEMENTS", false)) {
        findViewById(R.id.sel_vmanager_prompt).setVisibility(View.GONE);
        findViewById(R.id.sel_vmanager).setVisibility(View.GONE);
        findViewById(R.id.installed_info).setVisibility(View.GONE);
        findViewById(R.id.not_found_info).setVisibility(View.GONE);
        findViewById(R.id.use_sel_info).setVisibility(View.GONE);
        findViewById(R.id.normal_buttons).setVisibility(View.GONE);
        findViewById(R.id.replace_buttons).setVisibility(View.VISIBLE);
      }

      
      Spinner lang_sp = findViewById(R.id.languages);
      List<String> labels = new ArrayList<String>();
      
      String initLangStr = getIntent().getStringExtra("com.weldabex.TtsSetup.INIT_LANG");
      
      // code of the start language
      String origLangCode = null;
      // The code of the caller's language, or else of the device locale, picks the initially
      // selected language.
      if (initLangStr != null)
        origLangCode = TtsSettings.getLangCode(new Locale(initLangStr));
      else
        origLangCode = TtsSettings.getLangCode(Locale.getDefault());
      
      // dedup and add a language to 'languages' list
      for (EngineEntry eng : engines) {
        for (VoiceEntry v : eng.voices) {
          String lLoc = v.getLocale().toString();
          // Only the language before the first '_' of the locale string is used, so "en_US" and
          // voices built as "a-b-c" (locale "a_B_C") reduce to their language before conversion.
          int ofs = lLoc.indexOf('_');
          if (ofs > 0)
            lLoc = lLoc.substring(0, ofs);
          // Only 3-letter results are kept, and a linear scan removes duplicates, so "en_US" and
          // "en_GB" both reduce to "en" and give a single entry.
          String forNewLang = TtsSettings.getLangCode(new Locale(lLoc));
          if (forNewLang.length() == 3) { // we have 3-letter code
            boolean needNew = true;
            for (LanguageOption la : languages) {
              if (la.code.equals(forNewLang)) {
                needNew = false;
                break;
              }
            }
            if (needNew)
              languages.add(new LanguageOption(forNewLang));
          }
        }
      }
      Collections.sort(languages);
      int curLangLabelIndex = -1;
      for (int i=0; i<languages.size(); i++) {
        labels.add(languages.get(i).label);
        if (languages.get(i).code.equals(origLangCode))
          curLangLabelIndex = i; 
      }
      
      // if initial language is not in our list, check for alternative languages:
      if (curLangLabelIndex == -1) {
        ArrayList<String> altLangList = TtsSettings.getAltLangs(origLangCode);
        if (altLangList != null) {
          for (int j=0; curLangLabelIndex == -1 && j<altLangList.size(); j++) {
            String altLang = altLangList.get(j);
            for (int i=0; i<languages.size(); i++) {
              if (altLang.equals(languages.get(i).code)) {
                curLangLabelIndex = i;
                // an alternative was found, drop the initial language request
                getIntent().removeExtra("com.weldabex.TtsSetup.INIT_LANG");
                break;
              }
            }
          }
        }
      }
      
      ArrayAdapter<String> lang_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
      lang_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      lang_sp.setAdapter(lang_adapter);
      findViewById(R.id.edit_speech_btn).setOnClickListener(this);
      findViewById(R.id.add_lang_btn).setOnClickListener(this);
      findViewById(R.id.use_voice_btn).setOnClickListener(this);
      findViewById(R.id.ok_button).setOnClickListener(this);
      findViewById(R.id.cancel_button).setOnClickListener(this);
      
      // Each language pick rebuilds the voice spinner for that code; the null check covers a list
      // reset after finishing.
      lang_sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
          if (languages != null)
            setupVoiceSpinner(languages.get(pos).code);
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
      });
      
      if (curLangLabelIndex > -1)
        lang_sp.setSelection(curLangLabelIndex);
    }
  }
  
  @Override
  protected void onDestroy() {
    // Releases the engine bound by testVoice or an unfinished load.
    if (tts != null) {
      TtsUtils.shutdown(tts);
      tts = null;
    }
    
    super.onDestroy();
  }
  
  /**
   * OK and "use voice" both return the selection. Editing speech needs a selected voice and passes
   * its engine, locale and name, plus the test sentence and config directory when the caller gave
   * them. Adding a language opens AddVoiceActivity, whose return ends the process in
   * onActivityResult.
   */
  @Override
  public void onClick(View v1) {
    int id = v1.getId();
    if (id == R.id.ok_button || id == R.id.use_voice_btn) {
      finishWithSelection();
    } else if (id == R.id.cancel_button) {
      setResult(RESULT_CANCELED);
      finish();
    } else if (id == R.id.edit_speech_btn) {
      if (selectedEntry != null && selectedVoiceIndex > -1) {
        Intent i = new Intent(this, EditSpeechActivity.class);
        i.putExtra("isDarkTheme", darkTheme);
        String eng = selectedEntry.getName();
        VoiceEntry v = selectedEntry.voices.get(selectedVoiceIndex);
        i.putExtra("com.weldabex.TtsSetup.SELECTED_ENGINE", eng);
        i.putExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC", v.getLocale().toString());
        i.putExtra("com.weldabex.TtsSetup.SELECTED_VOICE_NAME", v.getName());
        if (getIntent().hasExtra("com.weldabex.TtsSetup.REPL_TEST_SENTENCE"))
        i.putExtra("com.weldabex.TtsSetup.REPL_TEST_SENTENCE",
            getIntent().getStringExtra("com.weldabex.TtsSetup.REPL_TEST_SENTENCE"));
        
        String cfgFilePath = getIntent().getStringExtra("com.weldabex.TtsSetup.CONFIG_DIR");
        if (cfgFilePath != null)
          i.putExtra("com.weldabex.TtsSetup.CONFIG_DIR", cfgFilePath);
        startActivityForResult(i, requestEditSpeech);
      }
    } else if (id == R.id.add_lang_btn) {
      Intent i = new Intent(this, AddVoiceActivity.class);
      i.putExtra("isDarkTheme", darkTheme);
      startActivityForResult(i, requestAddLang);
    }
  }



  /**
   * Adds the choice to the caller's own intent and stores it under the voice's language code as
   * "locale|engine|name", the format setupVoiceSpinner parses back. If the engine check fails it
   * returns without finishing, so the screen stays open. Without a selection it finishes with no
   * result set. Clearing languages after finish forces a full reload next time.
   */
  private void finishWithSelection() {
    Intent retIntent = getIntent();
    if (retIntent != null && selectedEntry != null) {
      if (selectedVoiceIndex > -1) {
        String eng = selectedEntry.getName();
        if (!TtsUtils.checkEngine(this, selectedEntry.getName(), false)) {
          return;
        }
        
        VoiceEntry v = selectedEntry.voices.get(selectedVoiceIndex);
        retIntent.putExtra("com.weldabex.TtsSetup.SELECTED_ENGINE", eng);
        retIntent.putExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC", v.getLocale().toString());
        retIntent.putExtra("com.weldabex.TtsSetup.SELECTED_VOICE_NAME", v.getName());
        TtsSettings.setSelectedTtsEngine(eng);
        
        TtsSettings.setPref(selectedEntry.locales.get(selectedVoiceIndex), v.getLocale() + "|" + eng + "|" + v.getName());
        setResult(RESULT_OK, retIntent);
      }
    }
    TtsUtils.shutdown(tts);
    tts = null;
    finish();
    languages = null;
  }
  
  // fill the voice spinner for the given language
  private void setupVoiceSpinner(String shortLang) {
    Spinner voice_sp = findViewById(R.id.voices);
    List<String> labels = new ArrayList<String>();
    final List<Pair<EngineEntry, Integer>> pairs = new ArrayList<Pair<EngineEntry, Integer>>();
    int voiceIndex = 0;
    int selIndex = -1;
    
    // When switching manually to languages, we try to select the best voice for that language:
    int bestPrio = -100;
    int bestIndex = -1;
    
    String origLang = getIntent().getStringExtra("com.weldabex.TtsSetup.INIT_LANG");
    String langCode;
    // langCode is the requested language when INIT_LANG is present, otherwise the spinner's code;
    // it keys the stored preference and the auto-select check.
    if (origLang != null) {
      origLang = origLang.toLowerCase();
      langCode = TtsSettings.getLangCode(new Locale(origLang));
    } else
      langCode = shortLang;

    String origEngine = getIntent().getStringExtra("com.weldabex.TtsSetup.INIT_ENGINE");
    String origVoiceName = "";
    
    // Stored value "locale|engine|name" or "locale|engine"; e.g. "en_US|eng.a|v1" gives origLang
    // "en_US", origEngine "eng.a" and origVoiceName "v1".
    if (origEngine == null) {
      // try language preferences from settings:
      String atvl = TtsSettings.getPref(langCode);
      if (atvl != null) {
        int ofs = atvl.indexOf('|');
        origLang = atvl.substring(0, ofs);
        int ofs1 = ofs + 1;
        ofs = atvl.indexOf('|', ofs1);
        if (ofs > 0) {
          origEngine = atvl.substring(ofs1, ofs);
          origVoiceName = atvl.substring(ofs+1);
        } else 
          origEngine = atvl.substring(ofs1);
      }
    }

    // getISO3Country throws when the country has no 3-letter code; locCountry then stays empty and
    // the country tie-break is off.
    String locCountry = "";
    try {
      locCountry = Locale.getDefault().getISO3Country().toLowerCase();
    } catch (Exception e) {
      
    }
    for (EngineEntry eng : engines) {
      String engLabel = eng.getLabel();
      // Engine labels are shortened to their first word, and labels containing "Google" collapse
      // to that word.
      int spPos = engLabel.indexOf(' ');
      if (engLabel.contains("Google"))
        engLabel = "Google";
      else if (spPos > 0)
        engLabel = engLabel.substring(0, spPos);
      
      // We prefer original engine and voice, if specified:
      boolean needCheckOrig = (origLang != null && origEngine != null && origEngine.equals(eng.getName()));
      
      for (int i=0; i<eng.voices.size(); i++) {
        if (shortLang.equals(eng.locales.get(i))) {
          
          Locale vLoc = (eng.voices.get(i).getLocale());
          String disp = engLabel;
          
          if (needCheckOrig) {
            boolean isMatch = false;
            if (!"".equals(origVoiceName)) {
              if (origVoiceName.equals(eng.voices.get(i).getName())) {
                isMatch = true;
              }
            } else {
              if (vLoc.toString().equals(origLang)) {
                isMatch = true;
              }
            }
            if (isMatch) {
              selIndex = voiceIndex;
              needCheckOrig = false;
              origLang = null;
            }
          }
          
          
          // A strictly higher priority always wins; an equal priority wins only for a voice of the
          // device's country, so among several such ties the last one is kept. bestPrio starts at
          // -100, so the first eligible voice with a priority above that is always taken.
          if (TtsUtils.checkEngine(this, eng.getName(), true)) {
            // check country:
            boolean isMyCountry = false;
            if (!"".equals(locCountry)) 
              try { isMyCountry = locCountry.equals(vLoc.getISO3Country().toLowerCase()); } catch (Exception e){ }
            int prio = eng.voices.get(i).getPriority();
            if (bestPrio < prio || (isMyCountry && bestPrio == prio)) { // we'll set selection to the one with highest priority
              bestPrio = prio;
              bestIndex = voiceIndex;
            }
          }
          
          // Label parts: engine, country, then the voice name, or the variant with a capital first
          // letter when there is no name and the variant has more than one character; e.g. engine
          // "X", country "United States" (in an English locale), no name, variant "f1" gives "X,
          // United States, F1".
          String c = vLoc.getDisplayCountry();
          String v = vLoc.getVariant();
          if (!"".equals(c))
            disp = disp + ", "+c;
          if (eng.voices.get(i).getName() != null && eng.voices.get(i).getName().length() > 0) 
            disp += ", " + eng.voices.get(i).getName();
          else if (v.length() > 1) {
            v = v.substring(0,1).toUpperCase() + v.substring(1);
            disp = disp + ", "+v;
          }
          labels.add(disp); 
          Pair<EngineEntry, Integer> ep = new Pair<EngineEntry, Integer>(eng, i);
          pairs.add(ep);
          voiceIndex++;
        }
      }
    }


    if (selIndex < 0)
      selIndex = bestIndex;

    ArrayAdapter<String> voice_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
    voice_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    voice_sp.setAdapter(voice_adapter);
    // With INIT_AUTOSEL the screen is never shown. If the chosen voice's language differs from
    // langCode (an alternative language was picked), the caller gets langCode + "_n/a" as the
    // locale; otherwise finishWithSelection returns the voice.
    if (selIndex > -1) {
      selectedEntry = pairs.get(selIndex).first;
      selectedVoiceIndex = pairs.get(selIndex).second;
      Intent retIntent = getIntent();
      boolean autoSelect = retIntent != null && retIntent.getBooleanExtra("com.weldabex.TtsSetup.INIT_AUTOSEL", false);
      if (autoSelect && selectedEntry != null && selectedVoiceIndex > -1) {
        if (!langCode.equals(selectedEntry.locales.get(selectedVoiceIndex))) {
          // no voice of the exact language, report the requested language as not available
          retIntent.putExtra("com.weldabex.TtsSetup.SELECTED_VOICE_LOC", langCode + "_n/a");
          setResult(Activity.RESULT_OK, retIntent);
          finish();
          return;
        } else {
          finishWithSelection();
          return;
        }
      } else
        voice_sp.setSelection(selIndex);
    }
    // Each voice pick updates the shared selection and, if the engine check passes, plays a
    // sample.
    voice_sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        Pair<EngineEntry, Integer> selPair = pairs.get(pos);
        selectedEntry = selPair.first;
        selectedVoiceIndex = selPair.second;
        if (!TtsUtils.checkEngine(VoiceSelectorActivity.this, selectedEntry.getName(), false)) {
          return;
        }
        testVoice(selectedEntry.getName(), selectedEntry.voices.get(selectedVoiceIndex));
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });
  }

  /**
   * Binds a fresh instance of the engine and, once it is ready, applies the Voice object or, when
   * there is none or setVoice fails, the locale. The sample is the text after the last ']' of the
   * first R.array.tts_samples entry containing "[code]", e.g. "[abc]Hello" gives "Hello". With no
   * such entry smp still starts with '[', so the engine is asked for sample text, which
   * onActivityResult speaks. Exceptions are swallowed so a failed test leaves the screen usable.
   */
  private void testVoice(String engStr, final VoiceEntry voice) {
    TtsUtils.shutdown(tts);
    tts = TtsUtils.createTts(this, new TextToSpeech.OnInitListener() {
      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public void onInit(int status) {
        try {
          Locale loc = TtsSettings.parseLocale(voice.getLocale().toString());
          if (voice.getVoice() == null || tts.setVoice(voice.getVoice()) != TextToSpeech.SUCCESS) {
            int ret = tts.setLanguage(loc);
            AppLog.log("in testVoice(), myTts.setLanguage("+loc+") returned: "+ret);
          }
          String[] tts_samples = getResources().getStringArray(R.array.tts_samples);
          String langDotVar = "["+TtsSettings.getLangCode(loc)+"]";
          String smp = langDotVar;
          for (String s : tts_samples) {
            if (s.contains(langDotVar)) {
              smp = s.substring(s.lastIndexOf(']')+1);
              break;
            }
          }
          
          if (smp.startsWith("[")) {
            // no built-in sample, ask the engine for one
            Intent req = new Intent(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT);
            req.setPackage(engStr);
            req.putExtra("language", loc.getLanguage());
            req.putExtra("country", loc.getCountry());
            req.putExtra("variant", loc.getVariant());
            try {
              startActivityForResult(req, requestSampleText);
            } catch (ActivityNotFoundException anf) {
            }
          } else { 
            TtsUtils.speak(tts, smp, TextToSpeech.QUEUE_FLUSH, null);
          }
        } catch (Exception e) {
        }
      } 
    }, engStr);
  } 
  
  /**
   * Returns the static engine list, which is null before the first load.
   */
  public static ArrayList<EngineEntry> getEngines() {
    return engines;
  }

  @Override
  protected void onPause() {
    // Only when finishing: cancels a pending timeout, releases the engine and clears languages and
    // selection so the next launch reloads; a pause without finishing keeps everything.
    if (isFinishing()) {
      handler.removeCallbacks(noResponseTimeout);
      
      TtsUtils.shutdown(tts);
      tts = null;
      
      languages = null; // force re-making languages when we return from activity, even when config file does not change
      selectedEntry = null;
    }
    super.onPause();
  }

  /**
   * Opens the system TTS settings in a new, cleared task; if that fails, a message is shown
   * instead.
   */
  public void systemTtsSettings(View v) {
    try {
      Intent tts_switch = new Intent("com.android.settings.TTS_SETTINGS");
      tts_switch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      this.startActivity(tts_switch);
    } catch (Exception e) {
      AppLog.showMessage(this, R.string.hts_ivona_oem); 
    }
  }
  
  /**
   * Finishes without setting a result.
   */
  public void onReturn(View v) {
    finish();
  }

  
}
