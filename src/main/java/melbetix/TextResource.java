/*
 * Wraps a JTextPane shown in its own tab of the main view's tab view. The pane shows either
 * read-only HTML for statistics, or editable plain text for a new document or a note. setMainView
 * must be called before any tab is created, and a tab must exist before showStatistics.
 */
package melbetix;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * A text tab: the statistics viewer (HTML), a document note or a plain new text.
 */
public class TextResource extends DefaultResource {

    private MainView topui;
    private JTextPane textPane;
    private String name;
    private boolean statistics = false;
    private boolean documentNote = false;

    @Override
    public void setMainView(MainView mv) {
        topui = mv;
    }

    public void setStatisticsView() {
        statistics = true;
    }

    public boolean isShowingStatistics() {
        return statistics;
    }

    public boolean isDocumentNote() {
        return documentNote;
    }

    private void createTab(String title, String contentType, boolean editable) {
        // The title is kept as the key later passed to selectTab and removeTab.
        name = title;
        textPane = new JTextPane();
        textPane.setContentType(contentType);
        textPane.setEditable(editable);
        topui.getTabView().addTab(this, title, new JScrollPane(textPane));
    }

    public void newHTMLDocument(String title) {
        createTab(title, "text/html", false);
    }

    public void newDocument(String title) {
        createTab(title, "text/plain", true);
    }

    public JTextPane getTextPane() {
        return textPane;
    }

    public void showStatistics(String html) {
        textPane.setText(html);
        // Resets the caret so the report opens scrolled to its top.
        textPane.setCaretPosition(0);
        topui.getTabView().selectTab(name);
    }

    /** Shows the project's document note for editing. */
    public void editDocumentNote(String note) {
        documentNote = true;
        createTab("Note", "text/plain", true);
        textPane.setText(note != null ? note : "");
    }

    @Override
    public void closeResource() {
        // Without a created pane no tab exists, so there is nothing to remove.
        if (textPane != null) {
            topui.getTabView().removeTab(name);
        }
    }
}
