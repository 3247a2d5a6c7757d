package melbetix.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * A panel that can paint a grid, a translucent background and a background image.
 */
public class GridPanel extends JPanel {

    private static final int GRID_STEP = 20;

    private boolean grid = false;
    private boolean transparent = false;
    private Image image;

    public GridPanel() {
        super();
    }

    /**
     * Paints a grid over the background.
     */
    public void setGrid(boolean grid) {
        this.grid = grid;
        repaint();
    }

    /**
     * Paints the background colour with its alpha value on a non-opaque panel.
     */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
        if (transparent) {
            setOpaque(false);
        }
        repaint();
    }

    /**
     * Paints the image found at url, scaled to the panel, as background.
     */
    public void setImage(URL url) throws IOException {
        image = ImageIO.read(url);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Color bg = getBackground();
        if (transparent && bg != null) {
            g.setColor(bg);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (image != null) {
            g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
        }
        if (grid && bg != null) {
            int grey = (int) (bg.getRed() * 0.299 + bg.getGreen() * 0.587 + bg.getBlue() * 0.114);
            Color line = grey < 128 ? brighter(bg, 0.9) : darker(bg, 0.95);
            g.setColor(new Color(line.getRed(), line.getGreen(), line.getBlue(), bg.getAlpha()));
            for (int x = GRID_STEP; x < getWidth(); x += GRID_STEP) {
                g.drawLine(x, 0, x, getHeight());
            }
            for (int y = GRID_STEP; y < getHeight(); y += GRID_STEP) {
                g.drawLine(0, y, getWidth(), y);
            }
        }
    }

    /**
     * The colour with each component multiplied by factor (0..1), alpha kept.
     */
    public static Color darker(Color c, double factor) {
        if (c == null) {
            return null;
        }
        return new Color(Math.max((int) (c.getRed() * factor), 0),
                Math.max((int) (c.getGreen() * factor), 0),
                Math.max((int) (c.getBlue() * factor), 0),
                c.getAlpha());
    }

    /**
     * The colour with each component divided by factor (0..1), as Color.brighter() does, alpha kept.
     */
    public static Color brighter(Color c, double factor) {
        if (c == null) {
            return null;
        }
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        int i = (int) (1.0 / (1.0 - factor));
        if (r == 0 && g == 0 && b == 0) {
            return new Color(i, i, i, c.getAlpha());
        }
        if (r > 0 && r < i) {
            r = i;
        }
        if (g > 0 && g < i) {
            g = i;
        }
        if (b > 0 && b < i) {
            b = i;
        }
        return new Color(Math.min((int) (r / factor), 255),
                Math.min((int) (g / factor), 255),
                Math.min((int) (b / factor), 255),
                c.getAlpha());
    }
}
