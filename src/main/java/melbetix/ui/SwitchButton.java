package melbetix.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.JToggleButton;
import melbetix.MainView;

/**
 * An on/off switch: on = listening, off = paused. A click by the user pauses or
 * resumes the session; setSelected() from the code only shows the state.
 */
public class SwitchButton extends JToggleButton {

    private static final Color ON_COLOR = new Color(76, 175, 80);
    private MainView topui;

    public SwitchButton() {
        setFocusable(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setToolTipText("Pause or start listening");
        Dimension d = new Dimension(44, 24);
        setPreferredSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
        setBackground(Color.LIGHT_GRAY);
        setForeground(Color.WHITE);
        // action events come only from user clicks, not from setSelected()
        addActionListener(e -> {
            if (topui != null) {
                topui.pauseSession();
            }
        });
    }

    public void setTopUI(MainView topui) {
        this.topui = topui;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth() - 2;
        int h = Math.min(getHeight() - 2, 20);
        int y = (getHeight() - h) / 2;
        g2.setColor(isSelected() ? ON_COLOR : getBackground());
        g2.fillRoundRect(1, y, w, h, h, h);
        int knob = h - 4;
        int x = isSelected() ? w - knob - 1 : 3;
        g2.setColor(getForeground());
        g2.fillOval(x, y + 2, knob, knob);
        g2.dispose();
    }
}
