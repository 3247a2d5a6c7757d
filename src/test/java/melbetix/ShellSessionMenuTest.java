/*
 * One window, started once in startApp, serves every test. A test that changes a setting either
 * toggles it back or restores the saved values in a finally block, and close removes any dialog
 * still open after each test. Menu items are found by their text and clicked on the event thread.
 * Items that open a modal dialog are clicked through clickLater or openDialog, and the dialog is
 * then read with dialog, find and findAll. Results are checked both on the components and in the
 * static AppPreferences fields these actions write.
 */
package melbetix;

import static melbetix.ShellStartTest.button;
import static melbetix.ShellStartTest.clickLater;
import static melbetix.ShellStartTest.dialog;
import static melbetix.ShellStartTest.find;
import static melbetix.TestApp.findAll;
import static melbetix.ShellStartTest.menuItem;
import static melbetix.ShellStartTest.openDialog;
import static melbetix.TestApp.onEdt;
import static melbetix.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import melbetix.ui.HTMLFormat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Session menu items that act in the running window: compact view, always on top, horizontal separator,
 * dark theme, Font… and Settings….
 */
@Timeout(60)
class ShellSessionMenuTest {

    /**
     * Shared by all tests, so state one test leaves behind is seen by the next.
     */
    static MainView mv;

    @BeforeAll
    static void startApp() {
        mv = TestApp.start();
    }

    @AfterEach
    void close() {
        // A test that fails while a dialog is open would otherwise leave it open for the next
        // test.
        TestApp.closeDialogs();
    }

    static void click(String item) {
        // Finds the item by its text and clicks it on the event thread, returning after the click
        // has been handled.
        onEdt(() -> menuItem(mv, item).doClick());
    }

    @Test
    void compactViewHidesTheLanguageBarAndBottomPanelAndBack() {
        // The item toggles, so a second click in finally brings the window back whatever the
        // assertions found.
        click("Compact view");
        try {
            onEdt(() -> {
                assertTrue(AppPreferences.compactView);
                assertFalse(mv.getToolBar().isShowing() || mv.getSouthPanel().isShowing());
                // the service buttons and Speak move into the compact bar
                assertTrue(button(mv, "ChatGPT").isShowing() && button(mv, "Speak").isShowing());
            });
        } finally {
            click("Compact view");
        }
        onEdt(() -> {
            assertFalse(AppPreferences.compactView);
            // After the second click the language toolbar and the bottom panel show again, along
            // with the ChatGPT and Translate buttons.
            assertTrue(mv.getToolBar().isShowing() && mv.getSouthPanel().isShowing() && button(mv, "ChatGPT").isShowing() && button(mv, "Translate").isShowing());
        });
    }

    @Test
    void stayAlwaysOnTopTogglesTheWindow() {
        click("Stay always on top");
        assertTrue(onEdt(() -> mv.isAlwaysOnTop()) && AppPreferences.alwaysOnTop);
        click("Stay always on top");
        assertFalse(onEdt(() -> mv.isAlwaysOnTop()) || AppPreferences.alwaysOnTop);
    }

    @Test
    void horizontalSeparatorPutsInputBesideOrAboveOutput() {
        // Four parents up from the input pane is the split pane; this holds only while the panes
        // keep their present nesting.
        JSplitPane split = onEdt(() -> (JSplitPane) mv.getSourcePane().getParent().getParent().getParent().getParent());
        boolean before = AppPreferences.horizontalSeparator;
        int orientation = onEdt(() -> split.getOrientation());
        // With the horizontal separator on, the split is vertical (input above output); with it
        // off, horizontal (input beside output).
        assertEquals(before ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT, orientation);
        click("Horizontal separator");
        assertNotEquals(orientation, (int) onEdt(() -> split.getOrientation()));
        assertEquals(!before, AppPreferences.horizontalSeparator);
        click("Horizontal separator");
        assertEquals(orientation, (int) onEdt(() -> split.getOrientation()));
    }

    @Test
    void darkThemeRewritesTheColoursForTheNextStart() {
        int light = AppPreferences.tbackground;
        // The item opens a modal message, so it is clicked without waiting and message() reads the
        // dialog once it appears.
        clickLater(onEdt(() -> menuItem(mv, "Dark theme")));
        assertEquals("The dark theme will be used after restart.", message());
        assertTrue(AppPreferences.darkTheme);
        // The colour and opacity values the dark theme writes for the next start.
        assertEquals(-14145496, AppPreferences.tbackground);
        assertEquals(-14671840, AppPreferences.toolBarsBackground);
        assertEquals(0.33f, AppPreferences.opacity);
        TestApp.closeDialogs();
        clickLater(onEdt(() -> menuItem(mv, "Dark theme")));
        assertEquals("The bright theme will be used after restart.", message());
        assertFalse(AppPreferences.darkTheme);
        // Turning the dark theme off restores the background colour read before the first click.
        assertEquals(light, AppPreferences.tbackground);
    }

    static String message() {
        waitFor(() -> dialog("Melbetix Message") != null, 10000, "message");
        // The text is taken from the option pane inside the message dialog.
        return onEdt(() -> find(dialog("Melbetix Message"), JOptionPane.class, p -> true).getMessage().toString());
    }

    @Test
    void fontSelectorSetsFamilyAndStyleOfInputAndOutput() {
        Font old = onEdt(() -> mv.getSourcePane().getFont());
        try {
            JDialog d = openDialog(() -> menuItem(mv, "Font").doClick(), "Font");
            // A family other than the current one, so the change is visible on the panes.
            String family = old.getFamily().equals("Monospaced") ? "Serif" : "Monospaced";
            onEdt(() -> {
                // The first combo holds the family and the second the style.
                List<JComboBox> boxes = findAll(d, JComboBox.class, c -> true);
                boxes.get(0).setSelectedItem(family);
                boxes.get(1).setSelectedItem("Bold");
                button(d, "OK").doClick();
            });
            for (JTextPane pane : onEdt(() -> List.of(mv.getSourcePane(), mv.getTargetPane()))) {
                Font f = onEdt(() -> pane.getFont());
                assertEquals(family, f.getFamily());
                assertTrue(f.isBold());
            }
            assertEquals(family, AppPreferences.tfontname);
            // Family and style are checked on both panes and stored in tfontname and sfontstyle.
            assertEquals(Font.BOLD, AppPreferences.sfontstyle);
        } finally {
            // Puts the old font back on both panes, so later tests see the panes as they were.
            onEdt(() -> mv.setEditorsFont(old));
        }
    }

    // The dialog for the glossary entry font (target 5) stores its choice in that font's settings.
    @Test
    void fontSelectorForTheGlossaryFontSetsThatFont() {
        String name = AppPreferences.ntfontname;
        int style = AppPreferences.ntfontstyle;
        String general = AppPreferences.fontname;
        int generalStyle = AppPreferences.fontstyle;
        int generalSize = AppPreferences.fontsize;
        try {
            JDialog d = openDialog(() -> mv.menuItemFont_actionPerformed(null, 5), "Font");
            onEdt(() -> {
                List<JComboBox> boxes = findAll(d, JComboBox.class, c -> true);
                boxes.get(0).setSelectedItem("Monospaced");
                boxes.get(1).setSelectedItem("Italic");
                button(d, "OK").doClick();
            });
            assertEquals("Monospaced", AppPreferences.ntfontname);
            assertEquals(Font.ITALIC, AppPreferences.ntfontstyle);
            // Choosing the glossary font must leave the general font name unchanged.
            assertEquals(general, AppPreferences.fontname);
        } finally {
            AppPreferences.ntfontname = name;
            AppPreferences.ntfontstyle = style;
            AppPreferences.fontname = general;
            AppPreferences.fontstyle = generalStyle;
            AppPreferences.fontsize = generalSize;
        }
    }

    // The dialog for the matchboard font (target 8) changes family and style and keeps that font's own size.
    @Test
    void fontSelectorForTheMatchboardKeepsItsSize() {
        String name = AppPreferences.mbfontname;
        int size = AppPreferences.mbfontsize;
        int style = AppPreferences.mbfontstyle;
        // Three points above tfontsize, so keeping the matchboard's own size cannot be mistaken
        // for taking the editor size.
        int own = AppPreferences.tfontsize + 3;
        try {
            AppPreferences.mbfontsize = own;
            JDialog d = openDialog(() -> mv.menuItemFont_actionPerformed(null, 8), "Font");
            onEdt(() -> {
                findAll(d, JComboBox.class, c -> true).get(0).setSelectedItem("Serif");
                button(d, "OK").doClick();
            });
            assertEquals("Serif", AppPreferences.mbfontname);
            assertEquals(own, AppPreferences.mbfontsize);
        } finally {
            AppPreferences.mbfontname = name;
            AppPreferences.mbfontsize = size;
            AppPreferences.mbfontstyle = style;
            // The styles are rebuilt after the matchboard font fields are restored.
            onEdt(() -> HTMLFormat.setStyles());
        }
    }

    @Test
    void settingsSavesPromptContextAndInstructions() {
        String m1 = AppPreferences.chatGPTPromptM1;
        String assistant = AppPreferences.chatGPTPromptAssistant;
        String context = onEdt(() -> mv.getDocumentContext());
        try {
            JDialog d = openDialog(() -> menuItem(mv, "Settings").doClick(), "Melbetix setup");
            onEdt(() -> {
                // The dialog's text panes in order: prompt, document context, then instructions.
                List<JTextPane> areas = findAll(d, JTextPane.class, p -> true);
                areas.get(0).setText("Put {source} into {target}:");
                areas.get(1).setText("A patent in electronics");
                areas.get(2).setText("Use a formal style");
                button(d, "OK").doClick();
            });
            // The checks wait until the dialog has closed, after OK has applied the settings.
            waitFor(() -> !d.isShowing(), 5000, "Settings closed");
            assertEquals("Put {source} into {target}:", AppPreferences.chatGPTPromptM1);
            assertEquals("A patent in electronics", AppPreferences.chatGPTPromptSystem);
            assertEquals("Use a formal style", AppPreferences.chatGPTPromptAssistant);
            // The context entered in Settings is stored as chatGPTPromptSystem and also set as the
            // window's document context.
            assertEquals("A patent in electronics", onEdt(() -> mv.getDocumentContext()));
            // the language combos are back on the toolbar
            assertTrue(onEdt(() -> mv.getToolBar().isAncestorOf(Options.comboSL) && Options.comboSL.isShowing()));
        } finally {
            AppPreferences.chatGPTPromptM1 = m1;
            AppPreferences.chatGPTPromptAssistant = assistant;
            onEdt(() -> mv.setDocumentContext(context));
            // The system prompt is reset to the context captured at the start.
            AppPreferences.chatGPTPromptSystem = context;
        }
    }
}
