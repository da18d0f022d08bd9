/*
 * Holds static, process-wide text-to-speech setup state: lookup tables read from text files,
 * locale parsing from language names, and values kept in a private SharedPreferences file. The
 * alternate-language table is filled from the AltLangs.txt asset and then from AltLangs.txt in
 * dataDir. The language-code substitution table comes only from LangSubst.txt in dataDir. Each
 * table is built on first use and never reloaded, so setDataDir must be called before the first
 * getAltLangs or substituting getLangCode call to take effect.
 */
package com.weldabex.TtsSetup;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TtsSettings {
	private static String prefsName = "Weldabex.TtsSetup";
	private static String selectedTtsEngine = null;
	/**
	 * Stays null until the first getAltLangs call, then maps a language code to its alternatives
	 * in file order.
	 */
	private static HashMap<String, ArrayList<String>> altLangs = null;
	private static Map<String, String> langSubstitutions = null;
	static private String dataDir = null;

	public static void setDataDir(String dd) {
		dataDir = dd;
	}

    /**
     * A line "key, alt1, alt2" maps key to [alt1, alt2]. Lines starting with ';' and lines with a
     * single field are skipped, and a repeated key replaces the earlier list.
     */
    private static void parseAltLangs(BufferedReader br) throws IOException {
        String line;
        while ((line = br.readLine()) != null ) {
            line = line.trim();
            if (line.startsWith(";")) continue;
            String[] arr = line.split("\\s*,\\s*");
            if (arr.length > 1) {
                ArrayList<String> altL = new ArrayList<String>();
                for (int i=1; i<arr.length; i++)
                    altL.add(arr[i]);
                altLangs.put(arr[0], altL);
            }
        }
        br.close();
    }
	
	public static ArrayList<String> getAltLangs(String  ttsLang) {
		if (altLangs == null) {
            altLangs = new HashMap<String, ArrayList<String>>();
            InputStream input = null;
            try {
                input = AppHelper.getAppContext().getAssets().open("AltLangs.txt");
                parseAltLangs(new BufferedReader(new InputStreamReader(input, "UTF-8")));

                // This file is read after the asset, so its entries override the asset's for the
                // same key. An IOException from the asset skips this file too, and the partly
                // filled table is kept without a retry.
                if (dataDir != null) {
                    parseAltLangs(new BufferedReader(new FileReader(new File(dataDir + "/AltLangs.txt"))));
                }
            } catch (IOException e) {
            } finally {
                if (input != null) {
                    try { input.close(); } catch (IOException e) {}
                }
            }
		}
		return altLangs.get(ttsLang);
	}

	public static String getLangCode(Locale loc) {
		return getLangCode(loc, true);
	}

	/**
	 * getISO3Language can throw for unknown locales, so the default locale is tried next and "eng"
	 * is the last resort. With useSubst, the resulting lowercase three-letter code is then looked
	 * up in the substitution table.
	 */
	public static String getLangCode(Locale loc, boolean useSubst) {
		String langCode = "eng";
		try {
            langCode = loc.getISO3Language().toLowerCase();
		} catch (Exception e1) {
			try {
                langCode = Locale.getDefault().getISO3Language().toLowerCase();
			} catch (Exception e2) { }
		}
        if (useSubst) {
            // Substitute some language codes
            if (langSubstitutions == null) {
                BufferedReader rdr = null;
                langSubstitutions = new HashMap<String, String>();
                try {
                    // Without dataDir the table stays empty but non-null, so no substitution
                    // happens for the rest of the process.
                    if (dataDir != null) {
                        rdr = new BufferedReader(new FileReader(new File(dataDir + "/LangSubst.txt")));
                        String line;
                        while ((line = rdr.readLine()) != null) {
                            line = line.trim();
                            if (line.startsWith(";"))
                                continue;
                            // A line "abc -> xyz" makes the code abc become xyz.
                            String[] arr = line.split("\\s*->\\s*");
                            if (arr.length > 1)
                                langSubstitutions.put(arr[0], arr[1]);
                        }
                        rdr.close();
                        rdr = null;
                    }
                }
                catch (IOException e) { }
                finally {
                    if (rdr != null) try {rdr.close(); } catch (IOException e) { }
                }
            }
            String s = langSubstitutions.get(langCode);
            if (s != null)
                langCode = s;
        }
		return langCode;
	}
	/**
	 * Get a Locale from our favorite language name
	 * @param langName String, such as English, or Nederlands
	 * @return Locale 
	 */
	public static Locale parseLocale(String langName) {
		Locale locRet;
		String lang, country, variant;
		
		// Underscores count as dashes, so en_US and en-US parse alike.
		langName = langName.replace("_", "-");

        int idash = langName.indexOf("-");
        // When the dash is at index 0 or missing, the else branch runs and uses the whole string
        // as the language.
        if (idash > 0) {
            lang = langName.substring(0, idash).toLowerCase();
            country = langName.substring(idash+1);
            variant = null;
            idash = country.indexOf("-");
            if (idash > 0) {
                variant = country.substring(idash+1);
                country = country.substring(0, idash);
                idash = variant.indexOf('.');
                if (idash > 0)
                    variant = variant.substring(0, idash);
            }
            // Example: "English-American" gives Locale("en", "USA"). "english-UK-x.utf8" gives
            // language "en", country "GBR" and variant "x", cut at the dot. Other names keep their
            // lowercased language and the country as written.
            if (lang.contains("english")) {
				country = country.toLowerCase().contains("ameri")? "USA" : "GBR";
				lang = "en";
			} else if (lang.contains("german") || lang.contains("deutsch")) {
				lang = "de";
				country = "DEU";
			} else if (lang.contains("french") || lang.contains("fran\u00e7ais")) {
				lang = "fr";
				country = "FRA";
			}
            if (variant != null)
                locRet = new Locale(lang, country, variant);
            else
                locRet = new Locale(lang, country);
        } else {
            locRet = new Locale(langName);
        }
		return locRet;
	}
	
	static SharedPreferences getPrefs() {
        Context context = AppHelper.getAppContext();

        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * A null engine removes the stored key, and commit writes synchronously.
	 */
	public static void setSelectedTtsEngine(String eng) {
		SharedPreferences.Editor edt = getPrefs().edit();
		if (eng == null) {
            selectedTtsEngine = null;
			edt.remove("selectedTtsEng");
		} else {
            selectedTtsEngine = eng;
			edt.putString("selectedTtsEng", selectedTtsEngine);
		}
		edt.commit();
	}

	/**
	 * Keys get a "prefv_" prefix, which keeps them apart from "selectedTtsEng", and a null value
	 * deletes the entry.
	 */
	public static void setPref(String name, String val) {
        SharedPreferences.Editor edt = getPrefs().edit();
        if (val == null)
            edt.remove("prefv_" + name);
        else
            edt.putString("prefv_" + name, val);

        edt.commit();
	}
	
	public static String getPref(String name) {
        String retv = getPrefs().getString("prefv_" + name, null);
        // Stored values without a '|' separator are discarded
        if (retv != null && retv.lastIndexOf('|') < 0) {
            // The rejected value is also deleted from storage, so "abc" is removed while "abc|1"
            // is returned as stored.
            setPref(name, null);
            retv = null;
        }
		return retv;
	}
}
