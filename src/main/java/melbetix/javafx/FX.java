package melbetix.javafx;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit used by the web resources and the FX file choosers.
 */
public class FX {

    // true once the toolkit runs and closing the last FX window will not stop it
    public static boolean canImplicitExitSet = false;

    /**
     * Starts the JavaFX toolkit (once) and turns its implicit exit off.
     */
    public static void initJavaFX() {
        if (canImplicitExitSet) {
            return;
        }
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException ex) {
            // the toolkit is already running
        } catch (Throwable t) {
            System.err.println("JavaFX could not be started: " + t);
            return;
        }
        Platform.setImplicitExit(false);
        canImplicitExitSet = true;
    }
}
