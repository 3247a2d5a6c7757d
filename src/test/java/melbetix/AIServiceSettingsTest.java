package melbetix;

import static melbetix.AIServiceChatTest.find;
import static melbetix.AIServiceChatTest.translate;
import static melbetix.AIServiceChatTest.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Settings > each service's dialog (issue 6): the values chosen are used by the next request; DeepL's
 * glossaries come from the server and the one chosen is applied; the working languages reach DeepL.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class AIServiceSettingsTest {

    /**
     * Copied into AIServiceChatTest.view at start because the shared helpers read that field.
     */
    private static MainView view;

    @BeforeAll
    static void startApp() {
        view = TestApp.start();
        AIServiceChatTest.view = view;
    }

    @AfterEach
    void cleanUp() {
        TestApp.closeDialogs();
        // Restores the values the expected answers in the other tests assume, e.g. the
        // "[claude-haiku-4-5-20251001]" head, so a choice made here does not carry over.
        AppPreferences.chatGPTModel = "gpt-5-mini";
        AppPreferences.claudeModel = "claude-haiku-4-5-20251001";
        AppPreferences.chatGPTTemperature = AppPreferences.claudeTemperature = 1.0;
        AppPreferences.deepLAPIFormality = 0;
    }

    @AfterAll
    static void backToChatGPT() {
        use("ChatGPT");
    }

    // Model and temperature chosen in the ChatGPT or Claude settings go with the next translation.
    @ParameterizedTest
    @CsvSource({"ChatGPT, gpt-4o, 5, '[gpt-4o t=0.5] reply to: '",
        "Claude, claude-sonnet-4-5-20250929, 3, '[claude-sonnet-4-5-20250929 t=0.3] reply to: '"})
    void modelAndTemperatureGoWithTheNextRequest(String service, String model, int slider, String head) {
        use(service);
        JDialog d = settings(service);
        TestApp.onEdt(() -> {
            // Relies on the dialog's order: the first combo box is the model and the first slider
            // the temperature.
            TestApp.findAll(d, JComboBox.class, x -> true).get(0).setSelectedItem(model);
            TestApp.findAll(d, JSlider.class, x -> true).get(0).setValue(slider);
        });
        // The service dialog belongs to Settings, so both must be confirmed before the values are
        // used.
        press(d, "OK");
        press(options(), "OK");
        String answer = translate("Settings of " + service + ".");
        assertTrue(answer.startsWith(head) && answer.contains("Settings of " + service + "."), answer);
    }

    // DeepL settings list the glossaries held by the server; the language pair, formality and glossary chosen
    // are applied to the next translation at once.
    @Test
    void deepLSettingsApplyPairFormalityAndGlossary() throws Exception {
        // nanoTime makes the name unique, because glossaries created by earlier runs stay on the
        // server.
        String name = "Pets " + System.nanoTime();
        createGlossary(name, "cat\tgato\ndog\tperro");
        if (ResourceView.deepL != null) {
            // a DeepL started earlier loaded the glossaries of its start; a new one (as after a restart) loads ours
            use("ChatGPT");
            ResourceView.deepL = null;
        }
        use("DeepL");
        // Glossaries load after the service starts and are null until then.
        TestApp.waitFor(() -> ResourceView.deepL.getGlossaries() != null, 20000, "the glossaries");
        translate("The cat and the dog.");   // the glossary is not chosen yet

        JDialog d = settings("DeepL");
        TestApp.onEdt(() -> {
            List<JComboBox> boxes = TestApp.findAll(d, JComboBox.class, x -> true);
            boxes.get(0).setSelectedItem("English");
            boxes.get(1).setSelectedItem("Spanish");
            // Index 1 of the formality box shows up as "prefer_more" in the reply; the default
            // index 0 adds nothing.
            boxes.get(2).setSelectedIndex(1);
            List<Object> listed = new ArrayList<>();
            // Items are collected so a failure message lists what the server offered.
            for (int i = 0; i < boxes.get(3).getItemCount(); i++) {
                listed.add(boxes.get(3).getItemAt(i));
            }
            assertTrue(listed.contains(name), listed.toString());
            boxes.get(3).setSelectedItem(name);
        });
        press(d, "OK");
        press(options(), "OK");
        try {
            // The glossary maps cat to gato and dog to perro, and only those words change.
            assertEquals("[EN>ES prefer_more] The gato and the perro.", translate("The cat and the dog."));
        } finally {
            // nothing in the program deselects a glossary: leave a DeepL without it to the other tests
            AppPreferences.deepLAPIGlossary = null;
            use("ChatGPT");
            ResourceView.deepL = null;
        }
    }

    // The working languages chosen in the main toolbar (general names such as "German (Germany)") become
    // DeepL's language pair, and DeepL's own settings then show it.
    @Test
    void workingLanguagesBecomeDeepLsPair() {
        use("DeepL");
        try {
            TestApp.onEdt(() -> {
                Options.comboSL.setSelectedItem("German (Germany)");
                Options.comboTL.setSelectedItem("English (United Kingdom)");
            });
            // Toolbar names map to DeepL codes: "German (Germany)" becomes DE for the source,
            // while "English (United Kingdom)" keeps its variant as EN-GB for the target.
            assertEquals("[DE>EN-GB] Der Hund schläft.", translate("Der Hund schläft."));
            JDialog d = settings("DeepL");
            List<JComboBox> boxes = TestApp.onEdt(() -> TestApp.findAll(d, JComboBox.class, x -> true));
            assertEquals("German", boxes.get(0).getSelectedItem());
            assertEquals("English (British)", boxes.get(1).getSelectedItem());
            // Cancel leaves the pair as the toolbar set it.
            press(d, "Cancel");
            press(options(), "OK");
        } finally {
            TestApp.closeDialogs();
            TestApp.onEdt(() -> {
                // Back to the pair the other tests expect, EN>ES, which the next line checks.
                Options.comboSL.setSelectedItem("English (United States)");
                Options.comboTL.setSelectedItem("Spanish (Spain)");
            });
        }
        assertEquals("[EN>ES] The dog sleeps.", translate("The dog sleeps."));
    }

    // ---- helpers ----

    /** Opens Settings and, in it, the service's API settings dialog. */
    private static JDialog settings(String service) {
        // showOptions opens a modal dialog, so it is queued and the dialog is then looked up from
        // the test thread.
        SwingUtilities.invokeLater(() -> view.showOptions(view, 0));
        Options o = options();
        AbstractButton b = TestApp.onEdt(() -> find(o, AbstractButton.class, service + " API settings"));
        SwingUtilities.invokeLater(b::doClick);
        JDialog[] d = new JDialog[1];
        TestApp.waitFor(() -> {
            for (JDialog w : TestApp.dialogs()) {
                // The service dialog is recognised as the one owned by Settings.
                if (w.getOwner() == o) {
                    d[0] = w;
                    return true;
                }
            }
            return false;
        }, 10000, service + " settings");
        return d[0];
    }

    private static Options options() {
        Options[] o = new Options[1];
        TestApp.waitFor(() -> {
            for (JDialog w : TestApp.dialogs()) {
                if (w instanceof Options) {
                    o[0] = (Options) w;
                    return true;
                }
            }
            return false;
        }, 10000, "the Settings dialog");
        return o[0];
    }

    private static void press(JDialog d, String button) {
        AbstractButton b = TestApp.onEdt(() -> find(d, AbstractButton.class, button));
        SwingUtilities.invokeLater(b::doClick);
        TestApp.waitFor(() -> !d.isShowing(), 10000, d.getTitle() + " to close");
    }

    /** Creates an English-Spanish glossary on the DeepL server, as a user does on DeepL's site. */
    private static void createGlossary(String name, String tsv) throws Exception {
        JSONObject dict = new JSONObject().put("source_lang", "en").put("target_lang", "es").put("entries", tsv)
                .put("entries_format", "tsv");
        String body = new JSONObject().put("name", name).put("dictionaries", new JSONArray().put(dict)).toString();
        // The server address comes from the melbetix.deepl.url system property, and the key is the
        // one the program itself sends.
        HttpRequest r = HttpRequest.newBuilder(URI.create(System.getProperty("melbetix.deepl.url") + "/v3/glossaries"))
                .header("Authorization", "DeepL-Auth-Key " + AppPreferences.deepLAPIKey)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // 201 means the glossary was created.
        assertEquals(201, HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).statusCode());
    }
}
