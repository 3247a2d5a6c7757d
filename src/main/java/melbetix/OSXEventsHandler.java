package melbetix;

/**
 * Hooks the macOS About and Quit menu items on Java 8 (through OSXAdapter).
 */
public class OSXEventsHandler {

    public OSXEventsHandler(MainView mv) {
        try {
            OSXAdapter.setAboutHandler(mv, MainView.class.getDeclaredMethod("showAbout"));
            OSXAdapter.setQuitHandler(mv, MainView.class.getDeclaredMethod("exitApplication"));
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
    }
}
