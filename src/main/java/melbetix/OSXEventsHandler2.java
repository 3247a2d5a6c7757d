/*
 * Registers About, Preferences and Quit handlers with java.awt.Desktop, each only when the
 * platform reports that action as supported; without desktop support nothing is registered.
 */
package melbetix;

import java.awt.Desktop;
import javafx.application.Platform;

/**
 * Hooks the macOS About, Settings and Quit menu items through java.awt.Desktop.
 */
public class OSXEventsHandler2 {

    public OSXEventsHandler2(MainView mv) {
        if (!Desktop.isDesktopSupported()) {
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler(e -> mv.showAbout());
        }
        if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            desktop.setPreferencesHandler(e -> mv.showOptions(mv, 0));
        }
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler((e, response) -> {
                // The application's own exit routine runs first, then the JavaFX platform stops,
                // and only then is the quit confirmed to the system.
                mv.exitApplication();
                Platform.exit();
                response.performQuit();
            });
        }
    }
}
