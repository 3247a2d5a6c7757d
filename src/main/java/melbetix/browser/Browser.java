package melbetix.browser;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * A JavaFX WebView. It is created on the FX thread when its WebPane is built;
 * every call is passed to the FX thread, in order.
 */
public class Browser {

    private WebView view;
    private WebEngine engine;
    private String url;

    public Browser() {
    }

    public Browser(String url) {
        this.url = url;
    }

    static void runFX(Runnable r) {
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    /** Creates the view; FX thread only. */
    WebView createView() {
        view = new WebView();
        engine = view.getEngine();
        if (url != null) {
            engine.load(url);
        }
        return view;
    }

    WebView getView() {
        return view;
    }

    WebEngine getEngine() {
        return engine;
    }

    public void loadHTML(String html) {
        runFX(() -> engine.loadContent(html));
    }

    void load(String address) {
        runFX(() -> engine.load(address));
    }

    public void stopPage() {
        runFX(() -> engine.getLoadWorker().cancel());
    }

    public void blockJavaScript(boolean block) {
        runFX(() -> engine.setJavaScriptEnabled(!block));
    }
}
