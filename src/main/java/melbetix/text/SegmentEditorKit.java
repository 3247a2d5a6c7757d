/*
 * Supplies an editor kit whose view factory gives every content (leaf text) element a
 * SegmentLabelView, while all other elements keep the views of the inherited StyledEditorKit
 * factory. createDefaultDocument gives each new document four named styles, two of them with
 * underline or strike-through and a colour. SegmentLabelView lets LabelView paint the text first
 * and then draws extras from the run's attributes. It draws a border when TargetStyleConstants
 * marks a term, a two-pixel bar for a colour underline, and grey dots at spaces when the document
 * property "invisibles" is Boolean.TRUE.
 */
package melbetix.text;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Editor kit of the source and target panes. Its documents hold the styles "" (text), "Tags" (tag labels),
 * "Added" and "Deleted" (tracked changes); it paints term borders, colour underlines and, with the document
 * property "invisibles", the blanks.
 */
public class SegmentEditorKit extends StyledEditorKit {

    /**
     * Taken through super, so it is the inherited factory and not the one the override below
     * returns; field initialisers run in order, so it is set before factory uses it.
     */
    private final ViewFactory defaultFactory = super.getViewFactory();
    private final ViewFactory factory = new ViewFactory() {
        @Override
        public View create(Element elem) {
            // Only leaf runs of text get the custom view; paragraph, section and other element
            // kinds go to the inherited factory.
            if (AbstractDocument.ContentElementName.equals(elem.getName())) {
                return new SegmentLabelView(elem);
            }
            return defaultFactory.create(elem);
        }
    };

    @Override
    public ViewFactory getViewFactory() {
        return factory;
    }

    @Override
    public Document createDefaultDocument() {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        // The empty-named style and Tags get no attributes here, so they only provide names that
        // callers can look up and fill.
        doc.addStyle("", null);
        doc.addStyle("Tags", null);
        Style added = doc.addStyle("Added", null);
        StyleConstants.setUnderline(added, true);
        StyleConstants.setForeground(added, new Color(0, 128, 0));
        Style deleted = doc.addStyle("Deleted", null);
        StyleConstants.setStrikeThrough(deleted, true);
        StyleConstants.setForeground(deleted, Color.RED);
        return doc;
    }

    static class SegmentLabelView extends LabelView {

        SegmentLabelView(Element elem) {
            super(elem);
        }

        @Override
        public void paint(Graphics g, Shape a) {
            // The text is painted first, so the border, bar and dots are drawn over it.
            super.paint(g, a);
            AttributeSet as = getAttributes();
            // The allocation is normally a Rectangle; other shapes are reduced to their bounding
            // box.
            Rectangle r = a instanceof Rectangle ? (Rectangle) a : a.getBounds();
            if (TargetStyleConstants.isTermBorder(as)) {
                g.setColor(getForeground().darker());
                // drawRect covers width+1 by height+1 pixels, so subtracting 1 keeps the right and
                // bottom edges inside the allocation.
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            }
            if (TargetStyleConstants.isColorUnderline(as)) {
                // The run's background attribute gives the bar colour, and blue is used when none
                // is set. The bar fills the bottom two pixel rows; for example, r.y=10 and
                // height=20 give rows 28 and 29.
                Color c = StyleConstants.getBackground(as);
                g.setColor(c != null ? c : Color.BLUE);
                int y = r.y + r.height - 2;
                g.fillRect(r.x, y, r.width, 2);
            }
            // Only a Boolean TRUE value turns the dots on; a missing property or the string "true"
            // leaves them off.
            if (Boolean.TRUE.equals(getDocument().getProperty("invisibles"))) {
                try {
                    int p0 = getStartOffset();
                    String s = getDocument().getText(p0, getEndOffset() - p0);
                    g.setColor(Color.GRAY);
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == ' ') {
                            // Each dot is centred between the leading edge of the space and that
                            // of the following character, and is drawn 2×2 pixels at half the line
                            // height.
                            Rectangle cr = modelToView(p0 + i, a, javax.swing.text.Position.Bias.Forward).getBounds();
                            Rectangle nr = modelToView(p0 + i + 1, a, javax.swing.text.Position.Bias.Backward).getBounds();
                            int x = (cr.x + nr.x) / 2;
                            g.fillRect(x, r.y + r.height / 2, 2, 2);
                        }
                    }
                } catch (BadLocationException ex) {
                }
            }
        }
    }
}
