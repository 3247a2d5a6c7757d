/*
 * Embeds a Browser's JavaFX WebView in a Swing panel through a JFXPanel. Each operation on the
 * view or engine goes through Browser.runFX, so it runs on the FX thread, queued behind the scene
 * creation the constructor starts.
 */
package melbetix.browser;

import java.awt.BorderLayout;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebHistory;

import javax.swing.JPanel;

import org.json.JSONObject;

/**
 * A Swing panel showing a Browser (JavaFX WebView in a JFXPanel).
 */
@SuppressWarnings("serial")
public class WebPane extends JPanel {

    private Browser browser;
    private JFXPanel fxPanel;

    public WebPane(Browser browser) {
        super(new BorderLayout());
        this.browser = browser;
        fxPanel = new JFXPanel();
        add(fxPanel, BorderLayout.CENTER);
        // createView runs inside the FX task because it must run on the FX thread; view and engine
        // exist only after this task has run.
        Browser.runFX(() -> fxPanel.setScene(new Scene(browser.createView())));
    }

    public Browser getBrowser() {
        return browser;
    }

    public void load(String url) {
        browser.load(url);
    }

    public void findInPage(String s, boolean back) {
        // window.find(text, caseSensitive, backwards, wrapAround)
        String js = "window.find(" + JSONObject.quote(s) + ", false, " + back + ", true)";
        Browser.runFX(() -> browser.getEngine().executeScript(js));
    }

    public void findAndFrame(String s, boolean back) {
        // finds the text and draws a frame around it
        String js = "(function(){ try { if (window.find(" + JSONObject.quote(s) + ", false, " + back + ", true)) {"
                + " var r = window.getSelection().getRangeAt(0), m = document.createElement('span');"
                + " m.style.outline = '2px solid red'; r.surroundContents(m); m.scrollIntoView(); } } catch (e) {} })()";
        Browser.runFX(() -> browser.getEngine().executeScript(js));
    }

    public void goForward() {
        Browser.runFX(() -> {
            WebHistory h = browser.getEngine().getHistory();
            // Steps forward only when a later entry exists, since go(1) past the end would throw.
            if (h.getCurrentIndex() < h.getEntries().size() - 1) {
                h.go(1);
            }
        });
    }

    public void goBack() {
        Browser.runFX(() -> {
            WebHistory h = browser.getEngine().getHistory();
            if (h.getCurrentIndex() > 0) {
                h.go(-1);
            }
        });
    }

    public void zoomUp() {
        // Each step multiplies by 1.1, so three steps from 1.0 give about 1.331; zoomDown divides
        // by the same factor.
        Browser.runFX(() -> browser.getView().setZoom(browser.getView().getZoom() * 1.1));
    }

    public void zoomDown() {
        Browser.runFX(() -> browser.getView().setZoom(browser.getView().getZoom() / 1.1));
    }

    public void disposeComponent() {
        Browser.runFX(() -> {
            browser.getEngine().load(null);
            fxPanel.setScene(null);
        });
        remove(fxPanel);
    }
}
