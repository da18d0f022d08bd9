/*
 * Tests the settings helpers. They turn locale strings into Locale objects, map a locale to a
 * language code with substitutions read from the data folder, and store voice preferences, which
 * must contain a separator.
 */
package com.weldabex.TtsSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TtsSettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parseLocaleReadsCodesNamesAndVariants() {
        assertEquals(new Locale("en", "US"), TtsSettings.parseLocale("en_US"));
        // Language-region names give three-letter country codes rather than two-letter ones.
        assertEquals(new Locale("en", "USA"), TtsSettings.parseLocale("English-American"));
        assertEquals(new Locale("en", "GBR"), TtsSettings.parseLocale("English-British"));
        // The expected country is Germany's code even though Austria is named.
        assertEquals(new Locale("de", "DEU"), TtsSettings.parseLocale("Deutsch-Austria"));
        // Hyphens split language, country and variant, and the suffix after the dot is dropped.
        assertEquals(new Locale("pt", "BR", "x"), TtsSettings.parseLocale("pt-BR-x.utf8"));
        assertEquals(new Locale("nl"), TtsSettings.parseLocale("nl"));
    }

    @Test
    public void getLangCodeSubstitutesFromTheConfigFolder() throws IOException {
        // Clears the cached substitution table so that this test's file is read.
        ReflectionHelpers.setStaticField(TtsSettings.class, "langSubstitutions", null);
        File cfg = tmp.newFolder();
        // The line starting with a semicolon is expected to be skipped; nor -> nob maps one code
        // to another.
        Files.write(new File(cfg, "LangSubst.txt").toPath(), "; comment\nnor -> nob\n".getBytes());
        TtsSettings.setDataDir(cfg.getPath());
        assertEquals("nob", TtsSettings.getLangCode(new Locale("no")));
        // Passing false skips the substitution and gives the plain three-letter code.
        assertEquals("nor", TtsSettings.getLangCode(new Locale("no"), false));
        assertEquals("deu", TtsSettings.getLangCode(Locale.GERMAN));
    }

    @Test
    public void getPrefDropsAValueWithoutSeparator() {
        TtsSettings.setPref("eng", "en_US|com.example.alpha|alpha-us");
        assertEquals("en_US|com.example.alpha|alpha-us", TtsSettings.getPref("eng"));
        // A value without a bar is neither returned nor kept under its prefv_ key.
        TtsSettings.setPref("deu", "de_DE");
        assertNull(TtsSettings.getPref("deu"));
        assertNull(TtsSettings.getPrefs().getString("prefv_deu", null));
    }
}
