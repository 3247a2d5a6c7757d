/*
 * Modal dialog that lets the user choose the target language of an XLIFF document from a combo box
 * of language names, then writes the choice back to the document. The constructor builds the UI
 * and preselects the document's current trgLang. Pressing OK maps the chosen name to a code,
 * stores it as trgLang and resets the language environment and format, but only when the document
 * has a srcLang. Cancel, OK and closing the window all end in dispose().
 */
package melbetix;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import melbetix.ui.GridPanel;
import melbetix.xliff.XLIFF;

public class TargetLanguageSelector extends JDialog implements ActionListener  {
    /**
     * Editable, so the user may type a name or code that is not in the list.
     */
    private JComboBox langbox;
    private JButton jb1;
    private JButton jb2;

    private XLIFF xliff;

    public TargetLanguageSelector(MainView parent, String title, XLIFF xliff) {
        super(parent, title, true);

        // Without this mask processWindowEvent would not receive window events, and closing the
        // window would not run cancel().
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

	this.xliff = xliff; 

        try {
            jbInit();
            pack();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception {  

        String trg = xliff.getAttribute("trgLang");

	String[] langs = LanguageCodes.getNames();
	langbox = new JComboBox<String>(langs);
        langbox.setEditable(true);
        // Preselects the current target as its display name when LanguageCodes knows the code;
        // otherwise the raw attribute value is shown, so an unknown code stays visible as it was
        // stored.
        if (trg != null && trg.length() > 0) {
            String val = LanguageCodes.getName(trg);
            if (val != null) langbox.setSelectedItem(val);
            else langbox.setSelectedItem(trg);
        }

        jb1 = new JButton(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale())
            .getString("OK"));
        jb2 = new JButton(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale())
            .getString("CANCEL"));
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

        panel1.add(langbox);
        panel2.add(jb1);
        panel2.add(jb2);

        panel3.add(panel1, BorderLayout.NORTH);
        panel3.add(panel2, BorderLayout.SOUTH);
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Closing the window is handled like Cancel and leaves the XLIFF untouched.
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }
        super.processWindowEvent(e);
    }

    /**
     * Closes the dialog.
     */
    private void cancel() {
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == jb2) {
            cancel();
        } else if(e.getSource() == jb1) {
            String src = xliff.getAttribute("srcLang");
            String value = (String) langbox.getSelectedItem();
            // Typed text that LanguageCodes cannot map gives null, and the code then falls back to
            // the default locale's language, for example en.
            String trg = LanguageCodes.getCode(value);
            // When there is no srcLang nothing is written, but the dialog still closes.
            if (src != null) {
                if (trg == null) {
                    trg = Locale.getDefault().getLanguage();
                }
                xliff.setAttribute("trgLang", trg);
                xliff.setLangEnvironment(src, trg);
                xliff.setFormat();
            }
	    cancel();
        }
    }
}
