/*
 * A document filter that its constructor installs on a text pane's document, so every insert,
 * remove and replace passes through replace. Protected ranges are held as Positions and move with
 * edits made before them. An edit that touches a range beeps and is dropped. With tracking on,
 * removed text stays in place but is restyled, and new text is inserted after it.
 */
package melbetix.text;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;

/**
 * Keeps tag ranges of the target pane read-only and, when asked, tracks changes
 * (deletions are struck through with the "Deleted" style, insertions get the "Added" style).
 * Both are bypassed while the document property "notags" is set.
 */
public class ProtectedDocument extends DocumentFilter {

    private final JTextPane pane;
    private final AbstractDocument doc;
    private final List<Position[]> ranges = new ArrayList<>();
    private boolean track = false;

    public ProtectedDocument(JTextPane pane) {
        this.pane = pane;
        this.doc = (AbstractDocument) pane.getDocument();
        doc.setDocumentFilter(this);
    }

    public void protect(int from, int to) {
        try {
            // An offset outside the document is silently ignored, leaving nothing protected.
            ranges.add(new Position[]{doc.createPosition(from), doc.createPosition(to)});
        } catch (BadLocationException ex) {
        }
    }

    public void reset() {
        ranges.clear();
    }

    public void removeProtection() {
        ranges.clear();
        // Detaches the filter, so later edits reach the document without any checks or tracking.
        doc.setDocumentFilter(null);
    }

    public void trackChanges(boolean b) {
        track = b;
    }

    private boolean bypass() {
        return Boolean.TRUE.equals(doc.getProperty("notags"));
    }

    private boolean isProtected(int offset, int length) {
        for (Position[] p : ranges) {
            int s = p[0].getOffset();
            int e = p[1].getOffset();
            // A pure insertion is blocked only strictly inside a range, so with a range from 5 to
            // 10, typing at 5 or 10 passes but at 7 beeps. A removal or replacement is blocked on
            // any overlap, so removing 8 to 12 is refused.
            if (length == 0 ? (offset > s && offset < e) : (offset < e && offset + length > s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
        // Inserts and removals both go through replace, so one path applies the bypass, protection
        // and tracking rules.
        replace(fb, offset, 0, string, attr);
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        replace(fb, offset, length, "", null);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        if (bypass()) {
            fb.replace(offset, length, text, attrs);
            return;
        }
        if (isProtected(offset, length)) {
            pane.getToolkit().beep();
            return;
        }
        if (track && doc instanceof StyledDocument sdoc) {
            if (length > 0) {
                // The old text is not removed, only restyled, so a deletion while tracking leaves
                // the document length unchanged.
                sdoc.setCharacterAttributes(offset, length, sdoc.getStyle("Deleted"), true);
            }
            if (text != null && text.length() > 0) {
                // New text goes after the restyled span, so the old text reads first; the Added
                // style replaces any attributes passed in.
                fb.insertString(offset + length, text, sdoc.getStyle("Added"));
            }
            return;
        }
        fb.replace(offset, length, text, attrs);
    }
}
