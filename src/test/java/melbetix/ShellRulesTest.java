package melbetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;
import org.junit.jupiter.api.Test;

/**
 * The rules the start and exit rest on: the preferences round trip (with the trial values) and the language codes;
 * also MainClass.addURL on this Java.
 */
class ShellRulesTest {

    // savePreferences() then setAppPreferences() (exit, next start) brings back every kind of field; the licence
    // state is never taken from the stored preferences; the trial clock and token count are kept.
    @Test
    void preferencesRoundTripKeepsTheTrialStateAndNeverLoadsALicence() throws Exception {
        // Static fields shared with other tests and written to the stored preferences; they are
        // restored and saved again in the finally block.
        String m1 = AppPreferences.chatGPTPromptM1;
        int width = AppPreferences.width;
        boolean top = AppPreferences.alwaysOnTop;
        float opacity = AppPreferences.opacity;
        double temp = AppPreferences.chatGPTTemperature;
        long epoch = AppPreferences.epoch;
        int tokens = AppPreferences.countAITokens;
        String thread = AppPreferences.chatGPTThreadID;
        try {
            AppPreferences.chatGPTPromptM1 = "Put {source} into {target}";
            AppPreferences.width = 777;
            AppPreferences.alwaysOnTop = true;
            AppPreferences.opacity = 0.5f;
            AppPreferences.chatGPTTemperature = 0.25;
            AppPreferences.epoch = 20000;
            AppPreferences.countAITokens = 49000;
            AppPreferences.chatGPTThreadID = null;
            AppPreferences.savePreferences();
            Preferences p = AppPreferences.getPreferences();
            // Planted straight in the store: a stored false must never turn the loaded state into
            // a licensed one.
            p.putBoolean("isTrialVersion", false);
            // A stale thread ID in the store must not come back after loading.
            p.put("chatGPTThreadID", "stale");
            AppPreferences.savePreferences();

            // Every field is set away from the saved value, so each assertion below shows the
            // value came from the store.
            AppPreferences.chatGPTPromptM1 = "";
            AppPreferences.width = -1;
            AppPreferences.alwaysOnTop = false;
            AppPreferences.opacity = 1f;
            AppPreferences.chatGPTTemperature = 1;
            AppPreferences.epoch = 0;
            AppPreferences.countAITokens = 0;
            AppPreferences.setAppPreferences();

            assertEquals("Put {source} into {target}", AppPreferences.chatGPTPromptM1);
            assertEquals(777, AppPreferences.width);
            assertTrue(AppPreferences.alwaysOnTop);
            assertEquals(0.5f, AppPreferences.opacity);
            assertEquals(0.25, AppPreferences.chatGPTTemperature);
            assertEquals(20000, AppPreferences.epoch);
            assertEquals(49000, AppPreferences.countAITokens);
            assertNull(AppPreferences.chatGPTThreadID);
            // Still a trial and no active licence, despite the false planted above.
            assertTrue(AppPreferences.isTrialVersion);
            assertFalse(AppPreferences.hasActiveLicense());
        } finally {
            // The planted key is removed by name, since savePreferences() may leave it in place.
            AppPreferences.getPreferences().remove("isTrialVersion");
            AppPreferences.chatGPTPromptM1 = m1;
            AppPreferences.width = width;
            AppPreferences.alwaysOnTop = top;
            AppPreferences.opacity = opacity;
            AppPreferences.chatGPTTemperature = temp;
            AppPreferences.epoch = epoch;
            AppPreferences.countAITokens = tokens;
            AppPreferences.chatGPTThreadID = thread;
            AppPreferences.savePreferences();
        }
    }

    // The system class loader is no URLClassLoader since Java 9: adding a jar to it fails with the declared IOException.
    @Test
    void addingAUrlToTheSystemClassLoaderFailsWithAnIOException() {
        assertThrows(IOException.class, () -> MainClass.addURL(new File("plugin.jar").toURI().toURL(), null));
    }

    // Names and codes both ways; names chosen last go to the end of the "|"-joined working languages.
    @Test
    void languageCodesLookUpNamesCodesAndRecentNames() {
        // The working languages are static; they are put back in the finally block.
        String saved = LanguageCodes.currentLangNamesToString();
        try {
            assertEquals("English (United States)", LanguageCodes.getName("en-US"));
            // The lookup ignores case: "es-es" finds the name of es-ES.
            assertEquals("Spanish (Spain)", LanguageCodes.getName("es-es"));
            assertNull(LanguageCodes.getName("xx-YY"));
            assertNull(LanguageCodes.getCode("Klingon"));
            assertTrue(java.util.List.of(LanguageCodes.getNames()).contains("French (France)"));
            LanguageCodes.updateCurrentLangNames("English (United States)|Spanish (Spain)".split("\\|"));
            // Portuguese (Brazil) is appended to the list, looking up English moves it to the end,
            // and the unknown Klingon adds nothing. English|Spanish becomes
            // Spanish|Portuguese|English.
            assertEquals("pt-BR", LanguageCodes.getCode("Portuguese (Brazil)"));
            assertEquals("en-US", LanguageCodes.getCode("English (United States)"));
            LanguageCodes.getCode("Klingon");
            assertEquals("Spanish (Spain)|Portuguese (Brazil)|English (United States)", LanguageCodes.currentLangNamesToString());
        } finally {
            // split() takes a regular expression, so the "|" must be escaped.
            LanguageCodes.updateCurrentLangNames(saved.split("\\|"));
        }
    }
}
