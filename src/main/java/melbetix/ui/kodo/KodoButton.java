/*
 * A JButton without a filled content area that paints its own hover background and, while
 * setActive(true) holds, a red dot at its left. It then lets super paint the text and icon on top.
 */
package melbetix.ui.kodo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.JButton;

/**
 * A flat toolbar button; while active (e.g. recording the voice) it shows a red dot.
 */
public class KodoButton extends JButton {

    private static final Color ACTIVE_COLOR = new Color(229, 57, 53);
    private boolean active = false;

    public KodoButton(String text) {
        super(text);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setRolloverEnabled(true);
    }

    /**
     * Shows or hides the active (recording) state.
     */
    public void setActive(boolean active) {
        this.active = active;
        // Repaints at once so the dot appears or disappears without waiting for another paint.
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // On hover or press, the background at half alpha is darkened and drawn as a rounded
        // rectangle with 10-pixel corners.
        if (getModel().isRollover() || getModel().isPressed()) {
            Color bg = getBackground();
            g2.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 128).darker());
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
        }
        if (active) {
            // The dot is 8 pixels wide, vertically centred and 4 pixels from the left edge.
            int d = 8;
            g2.setColor(ACTIVE_COLOR);
            g2.fillOval(4, (getHeight() - d) / 2, d, d);
        }
        // The copy is disposed before super paints with the original Graphics, so the antialiasing
        // hint set on the copy does not carry over.
        g2.dispose();
        super.paintComponent(g);
    }
}
