package melbetix;

import static melbetix.AIServiceChatTest.answer;
import static melbetix.AIServiceChatTest.closeMessage;
import static melbetix.AIServiceChatTest.find;
import static melbetix.AIServiceChatTest.message;
import static melbetix.AIServiceChatTest.translate;
import static melbetix.AIServiceChatTest.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import melbetix.ai.chatgpt.ChatGPT;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The Assistant menu (issue 6): create an OpenAI Assistant that then answers the prompts, give it a resource
 * file and take it away, delete it; translate, read or examine a picture. The OpenAI stand-in keeps the
 * assistants, threads, runs, files and vector stores; its assistant replies name the files they searched.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AIServiceAssistantTest {

    /**
     * The tests run in order and share state: test 1 creates the assistant Reviewer, which tests 2
     * and 3 use and then delete, so they cannot run alone.
     */
    private static MainView view;
    private static File resource;
    private static File picture;

    @BeforeAll
    static void startApp() throws Exception {
        view = TestApp.start();
        // The helpers imported from AIServiceChatTest read this static view.
        AIServiceChatTest.view = view;
        // named to be the first entry of the file chooser, which opens in the home folder
        File home = new File(System.getProperty("user.home"));
        resource = new File(home, "0-resource.txt");
        Files.writeString(resource.toPath(), "cat = gato\n");
        picture = new File(home, "0-picture.png");
        // The reply names the picture's size (30x10) and byte length, which tests 4 and 5 check.
        ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", picture);
        use("ChatGPT");
    }

    @AfterEach
    void cleanUp() {
        TestApp.closeDialogs();
    }

    @AfterAll
    static void restore() {
        // Preferences are static and outlive this class, so the ones changed here are reset for
        // later test classes.
        AppPreferences.chatGPTAssistant = false;
        AppPreferences.chatGPTTemperature = 1.0;
    }

    // Create AI assistant asks a name; the new assistant (its temperature sent as a number) answers the prompts.
    @Test
    @Order(1)
    void createdAssistantAnswersThePrompts() {
        // This is set before creating, so the assistant is created with 0.5.
        AppPreferences.chatGPTTemperature = 0.5;
        menu("Create AI assistant");
        message("Name Your AI Assistant");
        TestApp.onEdt(() -> find(dialog(), JTextField.class, null).setText("Reviewer"));
        closeMessage("OK");
        // The title takes the assistant's name once it exists.
        TestApp.waitFor(() -> view.getTitle().equals("Melbetix - Reviewer"), 20000, "the assistant");
        String answer = translate("Ask the assistant.");
        assertTrue(answer.contains("] assistant Reviewer reply to: ") && answer.endsWith("Ask the assistant."), answer);
    }

    // Upload resource file: the picked file joins the assistant's vector store and is searched for the answers;
    // Delete resource file takes it away again.
    @Test
    @Order(2)
    void resourceFileIsSearchedUntilDeleted() throws Exception {
        menu("Upload resource file");
        chooseFirstFile();
        TestApp.waitFor(() -> view.getStatusLabel().getText().equals("File uploaded successfully"), 20000, "upload");
        // The reply lists the files searched, which shows that the upload reached the assistant.
        assertTrue(translate("Look it up.").endsWith("(searched 0-resource.txt)"));

        menu("Delete resource file");
        message("Do you want to delete 1 file?");
        closeMessage("Yes");
        message("AI Assistant has been modified.");
        closeMessage("OK");
        String answer = translate("Look it up again.");
        assertTrue(answer.contains("] assistant Reviewer reply to: ") && !answer.contains("(searched"), answer);
    }

    // Delete AI assistant removes it; the prompts go to the chat model again.
    @Test
    @Order(3)
    void deletedAssistantNoLongerAnswers() {
        menu("Delete AI assistant");
        message("Do you want to delete Reviewer and its files?");
        closeMessage("Yes");
        message("Reviewer has been deleted successfully.");
        closeMessage("OK");
        assertEquals("Melbetix", TestApp.onEdt(view::getTitle));
        String answer = translate("Ask the model.");
        assertTrue(answer.startsWith("[gpt-") && !answer.contains("assistant Reviewer"), answer);
    }

    // Image > Translate / Recognize text / Examine image (here by its shortcut Ctrl+I): the picture chosen goes
    // with the prompt (for Examine image, the Input pane's text, confirmed first); the answer fills the Output
    // pane and the clipboard.
    @ParameterizedTest
    @Order(4)
    @CsvSource({"Translate, 'translate English text into Spanish'", "Recognize text, 'Output only the extracted text'",
        "Examine image, 'What colour is it?'"})
    void pictureGoesWithThePrompt(String item, String prompt) throws Exception {
        TestApp.onEdt(() -> {
            view.getSourceView().showShortcuts(false);
            view.getSourcePane().setText("What colour is it?");
        });
        if (item.equals("Examine image")) {
            // Examine image asks to confirm the Input text before the file chooser opens.
            shortcut();
            message("What colour is it?");
            closeMessage("Yes");
        } else {
            menu(item);
        }
        chooseFirstFile();
        TestApp.waitFor(() -> view.getTargetPane().getText().contains("[image 30x10, " + picture.length() + " bytes]"),
                20000, "the answer about the picture");
        String answer = answer();
        assertTrue(answer.contains(prompt), answer);
        assertEquals(answer, TestApp.clipboardText());
    }

    // Signed in to ProZ.com with its model chosen, a picture goes with the prompt through ProZ.com's API (the
    // Image menu refuses that model, so ChatGPT is handed the picture directly).
    @Test
    @Order(5)
    void pictureGoesThroughProz() {
        String model = AppPreferences.chatGPTModel;
        AppPreferences.uuid = UUID.randomUUID().toString();
        TestApp.onEdt(() -> view.getResourceView().setProzService(1));   // reconnects the account kept before
        AppPreferences.chatGPTModel = "gpt-4 via ProZ.com API";
        try {
            TestApp.onEdt(() -> ((ChatGPT) view.getResourceView().getAIService()).examineImage("Describe it.", picture));
            String answer = answer();
            assertTrue(answer.matches("\\[gpt-4[] ].*\\[image 30x10, " + picture.length() + " bytes]"), answer);
        } finally {
            AppPreferences.chatGPTModel = model;
        }
    }

    // With no assistant saved, starting the service takes the first one the server lists; the look-up runs
    // off the event thread, which no request leaves from.
    @Test
    @Order(6)
    void startTakesTheListedAssistantOffTheEventThread() throws Exception {
        // This creates an assistant directly on the server, so the list the service reads has an
        // entry to take.
        String body = "{\"model\": \"gpt-4o-mini\", \"name\": \"Restored\", \"instructions\": \"\"}";
        HttpRequest r = HttpRequest.newBuilder(URI.create(System.getProperty("melbetix.openai.url") + "/v1/assistants"))
                .header("Authorization", "Bearer " + AppPreferences.chatGPTAPIKey)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        assertEquals(200, HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).statusCode());
        AtomicBoolean fromEdt = new AtomicBoolean();
        ProxySelector proxies = ProxySelector.getDefault();
        // Requests that consult the default selector report their thread here.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // compareAndSet from false keeps true once any request has been routed from the
                // event thread.
                fromEdt.compareAndSet(false, SwingUtilities.isEventDispatchThread());
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            AppPreferences.chatGPTAssistant = true;
            // An empty ID counts as no assistant saved, so the service has to look one up.
            AppPreferences.chatGPTAssistantID = "";
            TestApp.onEdt(() -> ((ChatGPT) view.getResourceView().getAIService()).retrieveAssistant());
            TestApp.waitFor(() -> view.getTitle().equals("Melbetix - Restored"), 20000, "the assistant");
        } finally {
            // Restored in finally, so later tests keep the normal proxy setup.
            ProxySelector.setDefault(proxies);
        }
        assertFalse(fromEdt.get(), "a request left from the event thread");
    }

    // ---- helpers ----

    /** Clicks an item of the Assistant menu (or its Image submenu). */
    private static void menu(String text) {
        JMenuItem item = TestApp.onEdt(() -> {
            JMenuBar bar = view.getMainMenubar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                if ("Assistant".equals(bar.getMenu(i).getText())) {
                    return item(bar.getMenu(i), text);
                }
            }
            return null;
        });
        // The click runs later on the event thread. An item that opens a modal dialog would
        // otherwise block onEdt until that dialog closes.
        SwingUtilities.invokeLater(item::doClick);
    }

    /** Presses Examine image's shortcut (Ctrl+I on Linux) in the Input pane. */
    private static void shortcut() throws Exception {
        Robot robot = new Robot();
        java.awt.Point p = TestApp.onEdt(() -> view.getSourcePane().getLocationOnScreen());
        // The click gives the Input pane the focus the shortcut needs; the keys are pressed only
        // once it has it.
        robot.mouseMove(p.x + 20, p.y + 10);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        TestApp.waitFor(() -> view.getSourcePane().isFocusOwner(), 5000, "the Input pane to have the focus");
        robot.keyPress(java.awt.event.KeyEvent.VK_CONTROL);
        robot.keyPress(java.awt.event.KeyEvent.VK_I);
        robot.keyRelease(java.awt.event.KeyEvent.VK_I);
        robot.keyRelease(java.awt.event.KeyEvent.VK_CONTROL);
    }

    private static JMenuItem item(JMenu menu, String text) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem it = menu.getItem(i);
            if (it instanceof JMenu) {
                JMenuItem sub = item((JMenu) it, text);
                if (sub != null) {
                    return sub;
                }
            } else if (it != null && text.equals(it.getText())) {
                return it;
            }
        }
        return null;
    }

    private static JDialog dialog() {
        // Takes the first open dialog, the one the menu item has just opened.
        return TestApp.dialogs().get(0);
    }

    /**
     * Picks the first entry of the JavaFX file chooser, a GTK dialog at the screen's top left whose first row is
     * selected when it opens: waits for that highlight, then double-clicks the row.
     */
    private static void chooseFirstFile() throws Exception {
        Robot robot = new Robot();
        // A point on the chooser's first row. Blue with little red is taken as its selection
        // highlight.
        int x = 220, y = 84;
        TestApp.waitFor(() -> {
            Color c = robot.getPixelColor(x, y);
            return c.getBlue() > 180 && c.getRed() < 120;
        }, 20000, "the file chooser");
        // A short pause after the highlight appears, before clicking.
        Thread.sleep(300);
        robot.mouseMove(x, y);
        // Two clicks make the double-click that opens the row.
        for (int i = 0; i < 2; i++) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        // The highlight going away shows that the chooser has closed.
        TestApp.waitFor(() -> {
            Color c = robot.getPixelColor(x, y);
            return !(c.getBlue() > 180 && c.getRed() < 120);
        }, 10000, "the file chooser to close");
    }
}
