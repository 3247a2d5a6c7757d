/*
 * Shows a modal dialog that takes the shared source and target language combo boxes off the main
 * window's toolbar, lets the user pick or swap a pair, and puts the combos back when it closes. OK
 * writes any changed language codes into AppPreferences and rebuilds the static display names. The
 * static setters turn AppPreferences.fileSLang and fileTLang into short names, and the getters
 * fill them lazily on first use. OK, Enter, Escape and the title-bar close button all end in
 * closeDialog, which returns the combos to the toolbar.
 */
package melbetix;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import melbetix.ui.UITools;

@SuppressWarnings("serial")
public class LanguagePairSetup extends javax.swing.JDialog implements java.awt.event.ActionListener {
    /**
     * The OK button; actionPerformed tells its events apart by comparing the event source to this
     * reference.
     */
    private javax.swing.JButton jButton3;
    public MainView topui;
    private JButton langPairButton;
    /**
     * Static, so the names are shared by every dialog instance and by callers that never open the
     * dialog.
     */
    public static String sourceLanguage;
    public static String targetLanguage;
    /**
     * Set to true by either setter whenever its preference code is non-empty; nothing in this
     * class sets it back to false.
     */
    public static boolean languageChange;


    public LanguagePairSetup(MainView owner, String title) {
        // Passing true makes the dialog modal, so the owner window takes no input while the dialog
        // is shown.
        super(owner, title, true);
        topui = owner;
        setResizable(false);
        Options.setLanguages();
        JPanel mainPanel = new JPanel();
        TitledBorder b = BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(0, 0, 0, 0),
                "<html>Choose your language pair</html>", TitledBorder.CENTER, TitledBorder.ABOVE_TOP);
        Border border = BorderFactory.createCompoundBorder(new EmptyBorder(10, 10, 0, 10), b);
        mainPanel.setBorder(border);
        mainPanel.setLayout(new SpringLayout());
        JPanel languagesGrid = new JPanel();
        languagesGrid.setLayout(new SpringLayout());
        JPanel languagesPanel = new JPanel();
        languagesPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
        languagesPanel.add(languagesGrid);
        langPairButton = new JButton("⇄");
        //  Increase the button font by 2 points
        Font font = langPairButton.getFont();
        // Adds two points to the current size, so a 12-point font becomes 14-point.
        float fsize = font.getSize2D() + 2F;
        font = font.deriveFont(fsize);
        langPairButton.setFont(font);
        langPairButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String src = (String) Options.comboSL.getSelectedItem();
                String trg = (String) Options.comboTL.getSelectedItem();
                // Swaps only when both combos have a selection, so a null item is never written
                // into the other box.
                if (src != null && trg != null) {
                    Options.comboSL.setSelectedItem(trg);
                    Options.comboTL.setSelectedItem(src);
                }
            }
        });
        langPairButton.setToolTipText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO SWITCH LANGUAGES"));

        //   Remove the working langs comboboxes from the toolbar for now,
        //   and add them to the grid on the dialog
        JToolBar bar = topui.getToolBar();
        // The combos now belong to this dialog's grid, so every close path must reinsert them or
        // the toolbar is left without them.
        bar.remove(Options.comboSL);
        bar.remove(Options.comboTL);
        languagesGrid.add(Options.comboSL);
        languagesGrid.add(langPairButton);
        languagesGrid.add(Options.comboTL);
        // One row of three cells (source combo, swap button, target combo), with a 5-pixel
        // horizontal gap between cells.
        UITools.makeCompactGrid(languagesGrid, 1, 3, 0, 0, 5, 0);
        mainPanel.add(languagesPanel);

        //  "OK" button
        jButton3 = new JButton();
        jButton3.setText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jButton3.addActionListener(this);
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(5, 5, 5, 5)));
        buttonsPanel.add(jButton3);

        UITools.makeCompactGrid(mainPanel, 1, 1, 0, 0, 0, 0);
        JPanel con = (JPanel) getContentPane();
        con.add(mainPanel, BorderLayout.NORTH);
        con.add(buttonsPanel, BorderLayout.SOUTH);

        // Enter clicks the OK button, so it follows the same actionPerformed path as a mouse
        // click.
        con.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            public void actionPerformed(ActionEvent evt) {
                jButton3.doClick();
            }
        });
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT keeps Enter and Escape working while focus is inside
        // one of the combos.
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        con.getActionMap().put("ESC", new AbstractAction("ESC") {
            public void actionPerformed(ActionEvent evt) {
                closeDialog();
            }
        });
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        //  Listen for a title bar close button click to abort
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) { closeDialog();
            }
        } );
    }   // end constructor

    ////////////////////////////////////////////////////////////////////////////////
    //  Set source language name, based on value of AppPreferences.fileSLang
    ////////////////////////////////////////////////////////////////////////////////
    public static void setSourceLanguage() {
        String lang = "";
        // A null or empty code leaves the name as "" and leaves languageChange unchanged.
        if (AppPreferences.fileSLang != null && AppPreferences.fileSLang.length() > 0) {
            String s = LanguageCodes.getName(AppPreferences.fileSLang);
            if (s != null) {
                int i = s.indexOf('(');
                if (i != -1) {
                    // Cutting at i - 1 also drops the space before the parenthesis, so "French
                    // (France)" becomes "French".
                    s = s.substring(0, i -1);
                }
                lang = s;
            }
            else {
                // If the code has no known name, the raw code is shown instead.
                lang = AppPreferences.fileSLang;
            }
            //  Strip any " - ..." suffix out of the language name
            int n = lang.indexOf(" - ");
            if (n != -1) {
                // For example, "Spanish - Latin" becomes "Spanish".
                lang = lang.substring(0, n);
            }
            languageChange = true;
        }
        sourceLanguage = lang;
    }

    public static void setTargetLanguage() {
        //  Set target language
        String lang = "";
        if (AppPreferences.fileTLang != null && AppPreferences.fileTLang.length() > 0) {
            String s = LanguageCodes.getName(AppPreferences.fileTLang);
            if (s != null) {
                int i = s.indexOf('(');
                if (i != -1) {
                    s = s.substring(0, i -1);
                }
                lang = s;
            }
            else {
                lang = AppPreferences.fileTLang;
            }
            languageChange = true;
        }
        //  Strip any " - ..." suffix out of the language name
        int n = lang.indexOf(" - ");
        if (n != -1) {
            lang = lang.substring(0, n);
        }
        targetLanguage = lang;
    }

    public static String getSourceLanguage() {
        // The value is computed once and then cached; only a later setSourceLanguage call, as OK
        // makes, refreshes it.
        if (sourceLanguage == null) {
            setSourceLanguage();
        }
        return sourceLanguage;
    }

    public static String getTargetLanguage() {
        if (targetLanguage == null) {
            setTargetLanguage();
        }
        return targetLanguage;
    }

    //
    //  Remove language pair combos from this dialog and reinsert them back on the toolbar
    //
    void closeDialog() {
        JToolBar bar = topui.getToolBar();
        // The source combo is inserted first, so index 2 falls after whatever then sits at index
        // 1; inserting in the other order would shift their positions.
        bar.add(Options.comboSL,0);
        bar.add(Options.comboTL,2);
        // The toolbar's children changed, so it must be laid out and painted again before the
        // combos show.
        bar.revalidate();
        bar.repaint();
        this.setVisible(false);
        this.dispose();
    }

    //
    // Start actionPerformed
    //
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        if (e.getSource() == jButton3) {
            boolean updateLangs = false;
            // The selected display name is turned into a code with LanguageCodes.getCode, and the
            // preference is written only when that code differs from the stored one.
            String lan = Options.comboSL.getSelectedItem().toString();
            if (lan.length() > 0) {
                String s = LanguageCodes.getCode(lan);
                if (!s.equals(AppPreferences.fileSLang)) {
                    AppPreferences.fileSLang = s;
                    updateLangs = true;
                }
            }
            lan = Options.comboTL.getSelectedItem().toString();
            if (lan.length() > 0) {
                String t = LanguageCodes.getCode(lan);
                if (!t.equals(AppPreferences.fileTLang)) {
                    AppPreferences.fileTLang = t;
                    updateLangs = true;
                }
            }
            if (updateLangs) {
                // The working-language string is rebuilt only when at least one code actually
                // changed.
                AppPreferences.workingLanguages = LanguageCodes.currentLangNamesToString();
            }
            // Both names are refreshed on every OK, even when nothing changed, and this sets
            // languageChange whenever a code is present.
            setSourceLanguage();
            setTargetLanguage();

            closeDialog();
        }
    }   //  end actionPerformed
}
