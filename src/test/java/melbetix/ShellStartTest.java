/*
 * Drives the one running main window through TestApp, reading and clicking Swing components on the
 * event dispatch thread through onEdt. Any action that opens a modal dialog is queued with
 * invokeLater, and waitFor polls for the dialog's title so the test thread is never blocked. The
 * application is started once for the class, and every dialog a test leaves open is disposed after
 * that test. The static search helpers at the end walk the component tree depth first and fail the
 * test with a "not found" message when nothing matches; ShellToolbarTest imports them.
 */
package melbetix;

import static melbetix.TestApp.findAll;
import static melbetix.TestApp.onEdt;
import static melbetix.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import melbetix.ui.SwitchButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The program's start (window, tabs, toolbars, menus), the listening switch and Help > About.
 * Also holds the small UI helpers the other Shell tests use.
 */
@Timeout(60)
class ShellStartTest {

    static MainView mv;

    @BeforeAll
    static void startApp() {
        mv = TestApp.start();
    }

    @AfterEach
    void close() {
        // Disposes any dialog a test left open, so a later openDialog cannot find an old dialog
        // with the same title.
        TestApp.closeDialogs();
    }

    @Test
    void startShowsTheWindowWithTabsToolbarsAndMenus() {
        onEdt(() -> {
            assertEquals(AppPreferences.CTTitle, mv.getTitle());
            // Only the class-name prefix is checked, so any FlatLaf theme passes.
            assertTrue(UIManager.getLookAndFeel().getClass().getName().startsWith("com.formdev.flatlaf"));
            JTabbedPane tabs = mv.getTabView().getTabbedPane();
            assertEquals("Chat", tabs.getTitleAt(0));
            assertEquals("Context", tabs.getTitleAt(1));
            JMenuBar bar = mv.getJMenuBar();
            assertEquals("Session", bar.getMenu(0).getText());
            // Help is found by the last index, so the test holds however many menus lie between
            // Session and Help.
            assertEquals("Help", bar.getMenu(bar.getMenuCount() - 1).getText());
            for (String s : new String[]{"Translate", "AI Chat", "Regenerate", "Speak", "ChatGPT", "Claude", "Gemini"}) {
                // The button text is also the assertion message, naming which toolbar button is
                // missing or hidden.
                assertTrue(button(mv, s).isShowing(), s);
            }
            // The combos have no name to search by, so each one is identified by the language it
            // shows at start.
            JComboBox<?> tl = find(mv, JComboBox.class, c -> "Spanish (Spain)".equals(c.getSelectedItem()));
            assertTrue(tl.isShowing());
            assertTrue(find(mv, JComboBox.class, c -> "English (United States)".equals(c.getSelectedItem())).isShowing());
            // With an always-true test this is the first SwitchButton in depth-first order, and it
            // must start selected.
            assertTrue(find(mv, SwitchButton.class, b -> true).isSelected());
        });
    }

    // A click on the switch pauses or resumes listening; the program setting the switch does not.
    @Test
    void listeningSwitchPausesAndResumesOnlyOnClicks() {
        SwitchButton sw = onEdt(() -> find(mv, SwitchButton.class, b -> true));
        JLabel state = onEdt(() -> mv.getButtonPauseStateLabel());
        // The label text while listening, kept so the test can check that it changes on pause and
        // comes back on resume.
        String listening = onEdt(() -> state.getText());
        onEdt(() -> {
            // A programmatic setSelected fires no ActionEvent while doClick does, so chatGPTPause
            // must still be false after this round trip.
            sw.setSelected(false);
            sw.setSelected(true);
        });
        assertFalse(AppPreferences.chatGPTPause);
        onEdt(() -> sw.doClick());
        assertTrue(AppPreferences.chatGPTPause);
        assertFalse(sw.isSelected());
        assertFalse(onEdt(() -> state.getText()).equals(listening));
        onEdt(() -> sw.doClick());
        assertFalse(AppPreferences.chatGPTPause);
        assertTrue(sw.isSelected());
        assertEquals(listening, onEdt(() -> state.getText()));
    }

    @Test
    void aboutShowsProductVersionAndSystem() {
        // The click runs through invokeLater inside openDialog because the modal About dialog
        // would otherwise block this thread until it closed.
        JDialog about = openDialog(() -> menuItem(mv, "About").doClick(), "About");
        // The first JLabel naming the product is the one expected to hold the version, the OS name
        // and the trial notice.
        String text = onEdt(() -> find(about, JLabel.class, l -> l.getText() != null && l.getText().contains("Melbetix")).getText());
        assertTrue(text.contains("Melbetix " + AppPreferences.productID), text);
        assertTrue(text.contains(System.getProperty("os.name")) && text.contains("Trial version"), text);
        // Unlike opening, the click that closes the open dialog can run inside onEdt, because
        // hiding it blocks nothing.
        onEdt(() -> button(about, "OK").doClick());
        assertFalse(about.isShowing());
    }

    // ---------------------------------------------------------------- helpers shared by the Shell tests

    static <T> T find(Container root, Class<T> type, Predicate<T> test) {
        // The failure label is the type's simple name, e.g. "not found: JSlider".
        return find(root, type, test, type.getSimpleName());
    }

    /**
     * Fails the test instead of returning null as TestApp.find does, so callers can use the result
     * directly.
     */
    static <T> T find(Container root, Class<T> type, Predicate<T> test, String what) {
        List<T> all = findAll(root, type, test);
        assertFalse(all.isEmpty(), "not found: " + what);
        // When several components match, the first one in depth-first order wins.
        return all.get(0);
    }

    static AbstractButton button(Container root, String text) {
        // Only the button's text is trimmed, so " OK " matches "OK", but "OK all" does not.
        return find(root, AbstractButton.class, b -> b.getText() != null && text.equals(b.getText().trim()), text);
    }

    static AbstractButton tooltipButton(Container root, String tip) {
        // Matches a tooltip prefix, so only the start of a long tooltip needs to be given.
        return find(root, AbstractButton.class, b -> b.getToolTipText() != null && b.getToolTipText().startsWith(tip));
    }

    static AbstractButton menuItem(MainView v, String text) {
        // Starting from the menu bar still reaches the items inside menus, because findAll
        // descends into each JMenu's menu components.
        return find(v.getJMenuBar(), AbstractButton.class, b -> b.getText() != null && b.getText().startsWith(text));
    }

    /** Runs an action that opens a modal dialog later on the EDT and returns the dialog with that title. */
    static JDialog openDialog(Runnable action, String title) {
        // Queued rather than run through onEdt, because a modal dialog's setVisible does not
        // return until the dialog closes, so invokeAndWait would hang.
        SwingUtilities.invokeLater(action);
        // Polls every 50 ms, for up to 10 s, for a showing dialog whose title is exactly this one.
        waitFor(() -> dialog(title) != null, 10000, "dialog " + title);
        return onEdt(() -> dialog(title));
    }

    /**
     * Returns the first showing JDialog with an equal title, or null; TestApp.dialogs reads the
     * windows on the EDT.
     */
    static JDialog dialog(String title) {
        for (JDialog d : TestApp.dialogs()) {
            if (title.equals(d.getTitle())) {
                return d;
            }
        }
        return null;
    }

    static void clickLater(AbstractButton b) {
        // A null button fails here on the test thread instead of inside a queued EDT task.
        assertNotNull(b);
        SwingUtilities.invokeLater(b::doClick);
    }
}
