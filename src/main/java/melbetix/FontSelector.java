/*
 * Modal dialog that lets the user pick a font family and style for one of several targets chosen
 * by an integer code, then either applies the choice to the editors or writes it into static
 * AppPreferences fields. The constructor stores the parent and target, and jbInit reads the
 * current font from the matching text component or from preferences to preselect two combo boxes.
 * actionPerformed maps the selected style string back to Font constants, builds a Font and stores
 * it according to the target. Cancel and closing the window both dispose the dialog without
 * saving.
 */
package melbetix;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import melbetix.ui.GridPanel;
import melbetix.ui.HTMLFormat;

final class FontSelector extends JDialog implements ActionListener {

    /**
     * These display strings are also the keys compared in jbInit and actionPerformed, so renaming
     * one means changing both comparisons.
     */
    private String[] styles =
            {"Plain", "Bold", "Italic", "Bold Italic"};
    private GraphicsEnvironment grEnv;
    private JComboBox fontbox, fontstyle;
    private JButton jb1, jb2;
    private JTextComponent jtextcomp;
    private MainView parent;
    private int target;

    FontSelector(MainView parent, String title, int target) {
        super(parent, title, true);
        this.parent = parent;
        this.target = target;
        // Window events are enabled so processWindowEvent receives WINDOW_CLOSING and can route it
        // through cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // An exception while building the UI is only printed, so the dialog is still created,
        // possibly without its controls.
        try {
            jbInit();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        String fname;
        int style;

        // Only targets 0 to 2 bind a text component. For any other code, or if the getter returns
        // null, jtextcomp stays null, and that null selects the preference branches here and in
        // actionPerformed.
        if (target == 0) {
            jtextcomp = this.parent.getSourcePane();
        } else if (target == 1) {
            jtextcomp = this.parent.getTargetPane();
        } else if (target == 2) {
            jtextcomp = this.parent.getSessionView().getProjectPane();
        }

        if (jtextcomp != null) {
            fname = jtextcomp.getFont().getFamily();
            style = jtextcomp.getFont().getStyle();
        } else if (target == 4) {
            fname = AppPreferences.mfontname;
            style = AppPreferences.mfontstyle;
        } else if (target == 5) {
            fname = AppPreferences.ntfontname;
            style = AppPreferences.ntfontstyle;
        } else if (target == 6) {
            fname = AppPreferences.fontname;
            style = AppPreferences.fontstyle;
        }else if (target == 8) {
            fname = AppPreferences.mbfontname;
            style = AppPreferences.mbfontstyle;
        }else if (target == 7) {
            fname = AppPreferences.fontname;
            style = AppPreferences.fontstyle;
        } else {
            fname = AppPreferences.fontname;
            style = AppPreferences.fontstyle;
        }

        grEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        int i = 0;
        String[] fonts =
                grEnv.getAvailableFontFamilyNames();
        boolean fontExists = false;

        // The family is matched ignoring case. If no installed family matches, "Dialog" is used
        // instead.
        for (int j = 0; j < fonts.length; j++) {
            String font = fonts[j];
            if (font.equalsIgnoreCase(fname)) {
                fontExists = true;
                break;
            }
        }
        if (!fontExists) {
            fname = "Dialog";
        }
        fontbox = new JComboBox<String>(fonts);
        fontstyle = new JComboBox<String>(styles);
        // setSelectedItem matches with equals, so a family that matched only ignoring case, or one
        // not in the list, leaves the non-editable combo on its current selection.
        fontbox.setSelectedItem(fname);
        // Font.BOLD + Font.ITALIC is 1 + 2 = 3, the same value as BOLD | ITALIC. A style outside
        // these four leaves the default "Plain" selection.
        if (style == Font.PLAIN) {
            fontstyle.setSelectedItem("Plain");
        } else if (style == Font.BOLD) {
            fontstyle.setSelectedItem("Bold");
        } else if (style == Font.ITALIC) {
            fontstyle.setSelectedItem("Italic");
        } else if (style == Font.BOLD + Font.ITALIC) {
            fontstyle.setSelectedItem("Bold Italic");
        }
        // Button labels come from the melbetix/Bundle resource for the user's locale.
        jb1 = new JButton(java.util.ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jb2 = new JButton(java.util.ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jb1.addActionListener(this);
        jb2.addActionListener(this);

        JPanel panel1 = new JPanel();
        panel1.setOpaque(false);
        JPanel panel2 = new JPanel();
        panel2.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel2.setOpaque(false);
        panel2.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        GridPanel panel3 = new GridPanel();
        panel3.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        setContentPane(panel3);
        panel3.setLayout(new BorderLayout());
        setResizable(false);

        // Targets 6 and 7 show only the buttons, with Cancel before OK. The hidden combos still
        // hold the preselected family and style, so OK saves those values.
        if (target == 6 || target == 7) {
            panel2.add(jb2);
            panel2.add(jb1);
            panel3.add(panel2, BorderLayout.CENTER);
        } else {
            panel1.add(fontbox);
            panel1.add(fontstyle);
            panel2.add(jb1);
            panel2.add(jb2);
            panel3.add(panel1, BorderLayout.NORTH);
            panel3.add(panel2, BorderLayout.SOUTH);
        }
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Closing from the title bar disposes the dialog the same way Cancel does, before the
        // default handling runs.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }
        super.processWindowEvent(e);
    }

    private void cancel() {
        this.dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jb2) {
            cancel();
        } else if (e.getSource() == jb1) {
            String fname = (String) fontbox.getSelectedItem();
            String fstyle = (String) fontstyle.getSelectedItem();
            // The combo holds only the four styles strings, so one branch always replaces the -1.
            int s = -1;
            if (fstyle.equals("Plain")) {
                s = Font.PLAIN;
            } else if (fstyle.equals("Bold")) {
                s = Font.BOLD;
            } else if (fstyle.equals("Italic")) {
                s = Font.ITALIC;
            } else if (fstyle.equals("Bold Italic")) {
                s = Font.BOLD + Font.ITALIC;
            }
            Font font;
            // The size depends on the target: 7 uses UIFontSize, 8 uses mbfontsize, an editor
            // target uses tfontsize, and everything else uses fontsize. For example, target 0 with
            // tfontsize 14 yields a 14-point font.
            font = new Font(fname, s, target == 7 ? AppPreferences.UIFontSize : target == 8 ? AppPreferences.mbfontsize
                    : jtextcomp != null ? AppPreferences.tfontsize : AppPreferences.fontsize);

            // Source and target preferences both get the same family and style, whichever of the
            // three panes opened the dialog.
            if (jtextcomp != null) {
                AppPreferences.sfontname = fname;
                AppPreferences.sfontstyle = font.getStyle();
                AppPreferences.tfontname = fname;
                AppPreferences.tfontstyle = font.getStyle();

                parent.setEditorsFont(font);
                cancel();
            } else if (target == 7) {
                // font.getSize() here is the UIFontSize the font was built from, so the stored
                // size keeps its value. Only the restart message follows.
                AppPreferences.UIFontSize = font.getSize();
                cancel();
                JOptionPane.showMessageDialog(parent, java.util.ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THE PREFERENCE!"));
            } else if (target == 8) {
                AppPreferences.mbfontname = fname;
                AppPreferences.mbfontsize = font.getSize();
                AppPreferences.mbfontstyle = font.getStyle();
                HTMLFormat.setStyles();
                cancel();
            } else if (target == 4) {
                AppPreferences.mfontname = fname;
                AppPreferences.mfontstyle = font.getStyle();
                cancel();
            } else if (target == 5) {
                AppPreferences.ntfontname = fname;
                AppPreferences.ntfontstyle = font.getStyle();
                cancel();
            } else {
                AppPreferences.fontname = fname;
                AppPreferences.fontsize = font.getSize();
                AppPreferences.fontstyle = font.getStyle();
                HTMLFormat.setStyles();
                parent.getResourceView().setResourcesFont(font);
                cancel();
            }
        }
    }
}
