package melbetix.ui;

import javax.swing.text.DefaultCaret;

/**
 * A caret that keeps the selection painted when the text pane loses the focus.
 */
public class HighlightCaret extends DefaultCaret {

    @Override
    public void setSelectionVisible(boolean visible) {
        super.setSelectionVisible(true);
    }
}
