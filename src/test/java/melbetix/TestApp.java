/*
 * Starts the application once per JVM and shares it across test classes. start clears and refills
 * the preferences on the EDT, saves them, builds MainClass through invokeLater, then waits until a
 * displayable MainView is showing and has a resource loader. Every other helper reaches Swing
 * through onEdt, which runs a task on the event dispatch thread and rethrows its failure on the
 * calling thread. waitFor, dialogs, closeDialogs and clipboardText build on onEdt, and findAll
 * walks the component tree depth first, including JMenu items.
 */
package melbetix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import melbetix.stub.AIServerStub;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts Melbetix once per test JVM the way MainClass.main does, pointed at the AI servers' stand-in,
 * and offers the EDT, waiting and dialog helpers the desktop tests share.
 */
public final class TestApp {

    /**
     * Set only once start has succeeded; after that start returns it at once.
     */
    private static MainView mainView;

    private TestApp() {
    }

    /**
     * Synchronized so that concurrent callers wait and then share one window.
     */
    public static synchronized MainView start() {
        if (mainView != null) {
            return mainView;
        }
        AIServerStub.start();
        onEdt(() -> {
            try {
                // Clearing the stored preferences makes each run start from the defaults rather
                // than from whatever an earlier run saved.
                AppPreferences.getPreferences().clear();
            } catch (java.util.prefs.BackingStoreException e) {
                throw new IllegalStateException(e);
            }
            AppPreferences.setAppPreferences();
            // A missing or empty source language gets the en-US to es-ES pair that the start test
            // expects.
            if (AppPreferences.fileSLang == null || AppPreferences.fileSLang.isEmpty()) {
                AppPreferences.fileSLang = "en-US";
                AppPreferences.fileTLang = "es-ES";
            }
            AppPreferences.chatGPTAPIKey = "test-key";
            AppPreferences.claudeAPIKey = "test-key";
            AppPreferences.geminiAPIKey = "test-key";
            AppPreferences.deepLAPIKey = "test-key";
            // Written before the window is built below.
            AppPreferences.savePreferences();
        });
        // Constructed through invokeLater, so this thread stays free to poll.
        SwingUtilities.invokeLater(MainClass::new);
        // Waits up to 60 s for the window to show, then up to 30 s for getResourceLoader to be
        // set.
        waitFor(() -> findMainView() != null && findMainView().isShowing(), 60000, "main window");
        waitFor(() -> findMainView().getResourceLoader() != null, 30000, "services started");
        mainView = findMainView();
        return mainView;
    }

    private static MainView findMainView() {
        for (Window w : Window.getWindows()) {
            // isDisplayable skips disposed MainView windows, which Window.getWindows can still
            // list.
            if (w instanceof MainView && w.isDisplayable()) {
                return (MainView) w;
            }
        }
        return null;
    }

    public static void onEdt(Runnable r) {
        // Wraps the Runnable as a Callable returning null, so both forms share one path.
        onEdt(() -> {
            r.run();
            return null;
        });
    }

    public static <T> T onEdt(Callable<T> c) {
        // Already on the EDT, the task runs inline, because invokeAndWait called from the EDT
        // throws an Error.
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return c.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // These carry the result and any Throwable out of the EDT. Catching Throwable there keeps
        // a failed assertion away from the EDT's handler, so it is rethrown here, wrapped.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(c.call());
                } catch (Throwable t) {
                    error.set(t);
                }
            });
        } catch (Exception e) {
            // Wraps an interrupt or invocation failure from invokeAndWait itself.
            throw new RuntimeException(e);
        }
        if (error.get() != null) {
            throw new RuntimeException(error.get());
        }
        return result.get();
    }

    /**
     * Polls every 50 ms until cond is true or millis have passed, running cond on the EDT so it
     * may read Swing state. An interrupt keeps the interrupt flag set and ends the wait early,
     * which then fails like a timeout.
     */
    public static void waitFor(BooleanSupplier cond, long millis, String what) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (onEdt(cond::getAsBoolean)) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    public static List<JDialog> dialogs() {
        return onEdt(() -> {
            List<JDialog> list = new ArrayList<>();
            for (Window w : Window.getWindows()) {
                // Only showing dialogs are kept; hidden or disposed ones that getWindows still
                // lists are left out.
                if (w instanceof JDialog && w.isShowing()) {
                    list.add((JDialog) w);
                }
            }
            return list;
        });
    }

    public static void closeDialogs() {
        for (JDialog d : dialogs()) {
            // Each dispose is queued, and the empty onEdt task after the loop runs behind all of
            // them, so the dialogs are gone when this returns.
            SwingUtilities.invokeLater(d::dispose);
        }
        onEdt(() -> { });
    }

    public static String clipboardText() {
        return onEdt(() -> {
            try {
                // Any failure, such as a busy clipboard or non-text contents, gives null.
                return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            } catch (Exception e) {
                return null;
            }
        });
    }

    /** The components below root (menus' items included) of that type that pass the test, depth first. */
    public static <T> List<T> findAll(Container root, Class<T> type, Predicate<T> test) {
        List<T> list = new ArrayList<>();
        // A JMenu keeps its items in its popup menu rather than among its children, so
        // getMenuComponents is used to reach them.
        for (Component c : root instanceof JMenu m ? m.getMenuComponents() : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                list.add(type.cast(c));
            }
            // The recursion comes after c is tested, so a parent always precedes its descendants
            // in the list.
            if (c instanceof Container cc) {
                list.addAll(findAll(cc, type, test));
            }
        }
        return list;
    }

    /** The first of findAll, or null. */
    public static <T> T find(Container root, Class<T> type, Predicate<T> test) {
        List<T> all = findAll(root, type, test);
        return all.isEmpty() ? null : all.get(0);
    }
}
