/*
 * Shows a modal dialog with a read-only, scrolling text view above a row of buttons, filled either
 * with HTML read from a file or with fixed plain text. The file constructor decodes the whole file
 * as UTF-8 and passes the string to initApplicationHelp. The other constructor only creates the
 * dialog, so the caller then picks an init method such as initWelcome. Each init method builds its
 * own content pane, close handler and buttons, sizes and centres the dialog, and ends with
 * setVisible(true), which blocks because the dialog is modal. Link clicks in the HTML views go to
 * HelpHyperactive, which opens them in the system browser.
 */
package melbetix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import melbetix.html.CTHTMLEditorKit;
import melbetix.ui.HTMLFormat;

/*
 * Welcome View
 */
public class WelcomeView extends JDialog {

    /**
     * Set by whichever init method runs; it is the confirming button (OK, Accept or Next).
     */
    JButton accept;
    /**
     * Only assigned by the EULA view that offers a Decline choice.
     */
    JButton reject;

    /**
     * Because initApplicationHelp ends with setVisible(true) on a modal dialog, this constructor
     * does not return until the dialog is closed.
     */
    public WelcomeView(File file, String title) {
        setModal(true);
        setTitle(title);
        // Both the stream and the channel are opened here and closed automatically when the block
        // exits, even if decoding fails.
        try (FileInputStream fis = new FileInputStream(file); FileChannel fc = fis.getChannel()) {
            Charset charset = Charset.forName("UTF-8");
            CharsetDecoder decoder = charset.newDecoder();
            int sz = (int) fc.size();
            // Maps the whole file read-only, from byte 0 to its full size, so the decoder reads it
            // in one pass with no manual buffering.
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);
            // A fresh decoder reports malformed input by throwing. The catch below then prints the
            // trace, and the dialog is never filled or shown.
            CharBuffer cb = decoder.decode(bb);
            fc.close();
            fis.close();
            // decoded length may be shorter than the byte size for multi-byte characters
            int len = cb.remaining();
            char[] buff = new char[len];
            cb.get(buff, 0, len);
            // Copies exactly the decoded characters into a String for the HTML setup.
            String text = new String(buff, 0, len);
            initApplicationHelp(text);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WelcomeView(MainView owner, String title) {
        super( owner, title, true );
    }

    /**
     * Renders the HTML in a styled text pane and shows the dialog; it returns only after the modal
     * dialog closes.
     */
    private void initApplicationHelp(String text) {

        StringBuffer sb = new StringBuffer(text);
        // The search is case-sensitive and finds only the first lowercase tag. If "<html>" is
        // absent, the text is rendered without the project styles.
        int i = sb.indexOf("<html>");
        if (i != -1) {
            // Inserting at i + 6 skips the six characters of "<html>", so the styles land right
            // after the tag. For "<html><body>", i is 0 and the insert happens at 6.
            sb.insert(i + 6, HTMLFormat.projectStyles);
            text = sb.toString();
        }

        /* Closes the Window */
        this.addWindowListener(new WindowAdapter() {
            // Closing from the title bar only disposes the dialog, which ends the modal wait.
            public void windowClosing(WindowEvent evt) {
                dispose();
            }
        });

        accept = new JButton("OK");
        // The icon is 4 points larger than the button font and uses the button's text colour, so
        // it matches the label.
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CHECK,
                accept.getFont().getSize() + 4,
                accept.getForeground());
        accept.setIcon(ficon);
        accept.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel bpanel = new JPanel();
        bpanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        bpanel.add(accept);
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel.setLayout(new BorderLayout());
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setBorder(null);
        JTextPane ta = new JTextPane();
        // The kit must be registered before setContentType, because that call looks up the kit for
        // "text/html". Reversing the two lines would install the default HTML kit instead.
        ta.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        ta.setContentType("text/html");
        ta.putClientProperty("type", "project");
        ta.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));
        ta.setBackground(Color.white);
        ta.setForeground(Color.black);
        ta.addHyperlinkListener(new HelpHyperactive());
        // The screen size is read now and used below to centre the dialog.
        Dimension screen = getToolkit().getScreenSize();
        ta.setMargin( new Insets(12,48,12,48) );
        ta.setEditable(false);
        jScrollPane.getViewport().add(ta, null);
        HTMLDocument htmldoc = (HTMLDocument) ta.getDocument();
        try {
            // Replaces the contents of the root element with the styled text. On a parse or
            // location failure the error is logged, and the dialog still opens with whatever
            // content the pane holds.
            htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), text);
        }
        catch (BadLocationException ex) {
            Logger.getLogger(WelcomeView.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex) {
            Logger.getLogger(WelcomeView.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Moving the caret to 0 keeps the view scrolled to the top after the content is loaded.
        ta.setCaretPosition(0);
        panel.add(jScrollPane, BorderLayout.CENTER);
        panel.add(bpanel, BorderLayout.SOUTH);
        setContentPane(panel);
        Dimension frameSize = new Dimension(1200, 600);
        setSize(frameSize);
        // Centres the dialog on screen. A 1920x1080 screen with the 1200x600 size gives the
        // location (360, 240).
        setLocation((screen.width - getSize().width) / 2, (screen.height - getSize().height) / 2);
        setVisible(true);
    }

    /*
     * Application EULA view
     */
    private void initApplicationEULA(String text) {

        /* Requires System Exit */
        this.addWindowListener(new WindowAdapter() {
            // Closing this window ends the whole process instead of just hiding the dialog.
            public void windowClosing(WindowEvent evt) {
                System.exit(0);
            }
        });

        accept = new JButton("Accept");
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CHECK,
                accept.getFont().getSize() + 4,
                accept.getForeground());
        accept.setIcon(ficon);
        accept.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Besides closing the dialog, accepting clears the preference flag read from
                // AppPreferences.
                dispose();
                AppPreferences.EULAShow = false;
            }
        });
        reject = new JButton("Decline");
        ficon = FontIcon.of(MaterialDesign.MDI_CLOSE,
                reject.getFont().getSize() + 4,
                reject.getForeground());
        reject.setIcon(ficon);
        reject.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Declining ends the process with status 0.
                System.exit(0);
            }
        });
        JPanel bpanel = new JPanel();
        bpanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        bpanel.add(accept);
        bpanel.add(reject);
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel.setLayout(new BorderLayout());
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setBorder(null);
        // A plain editor pane with the default HTML kit; unlike the help view, no project styles
        // are inserted.
        JEditorPane ta = new JEditorPane();
        ta.setContentType("text/html");
        ta.addHyperlinkListener(new HelpHyperactive());
        Dimension screen = getToolkit().getScreenSize();
        ta.setMargin( new Insets(12,24,12,24) );
        ta.setEditable(false);
        jScrollPane.getViewport().add(ta, null);
        ta.setText(text);
        ta.setCaretPosition(0);
        panel.add(jScrollPane, BorderLayout.CENTER);
        panel.add(bpanel, BorderLayout.SOUTH);
        setContentPane(panel);
        Dimension frameSize = new Dimension(1200, 600);
        setSize(frameSize);
        setLocation((screen.width - getSize().width) / 2, (screen.height - getSize().height) / 2);
        setVisible(true);
    }

    /*
     * Information EULA view
     */
    private void initInformationEULA(String text) {

        /* Closes the Window */
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                dispose();
            }
        });

        accept = new JButton("OK");
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CHECK,
                accept.getFont().getSize() + 4,
                accept.getForeground());
        accept.setIcon(ficon);
        accept.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel bpanel = new JPanel();
        bpanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        bpanel.add(accept);
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        panel.setLayout(new BorderLayout());
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setBorder(null);
        JTextArea ta = new JTextArea();
        // Word wrapping keeps long paragraphs inside the 800-pixel width instead of needing a
        // horizontal scroll bar.
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setFont(new Font(AppPreferences.sfontname, Font.PLAIN, 14));
        ta.setMargin( new Insets(24,24,24,24) );
        ta.setEditable(false);
        jScrollPane.getViewport().add(ta, null);
        ta.setText(text);
        ta.setCaretPosition(0);
        panel.add(jScrollPane, BorderLayout.CENTER);
        panel.add(bpanel, BorderLayout.SOUTH);
        setContentPane(panel);
        Dimension screen = getToolkit().getScreenSize();
        Dimension frameSize = new Dimension(800, 600);
        setSize(frameSize);
        setLocation((screen.width - getSize().width) / 2, (screen.height - getSize().height) / 2);
        setVisible(true);
    }

    /*
     * Show Welcome Message
     */
    public void initWelcome() {
        // The two shortcut names come from the AppPreferences defaults when the text is built, not
        // from the user's current bindings.
        String text = "Welcome to Melbetix!\n\n"
            + "Melbetix is a \"companion app\" for professional translators and is designed to work alongside your regular "
            + "translation environment i.e., your CAT tool, MS Office files and more.\n\n"
            + "Melbetix makes it easy to obtain data on terms, and draft translations, from external language models (i.e., AI), "
            + "without needing to go back and forth from your work area.\n\n"
            + "After you have launched your CAT tool or opened your work file, activate Melbetix by opening the application "
            + "and set your languages. Melbetix is now \u201clistening\u201d and waiting for your input. Simply highlight the text you wish "
            + "to translate and press " + AppPreferences.copyShortcutDefault + " and " + AppPreferences.pasteShortcutDefault + " to replace your "
            + "highlighted text with the translation delivered by Melbetix.";
        /* Closes the Window */
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                dispose();
            }
        });

        // This button has no icon and only disposes the dialog, returning control to the code that
        // opened it.
        accept = new JButton("Next >");
        accept.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel bpanel = new JPanel();
        bpanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        bpanel.add(accept);
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        panel.setLayout(new BorderLayout());
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setBorder(null);
        JTextArea ta = new JTextArea();
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setBackground(Color.white);
        ta.setForeground(Color.black);
        ta.setFont(new Font(AppPreferences.sfontname, Font.PLAIN, 16));
        ta.setMargin( new Insets(24,48,24,48) );
        ta.setEditable(false);
        jScrollPane.getViewport().add(ta, null);
        ta.setText(text);
        ta.setCaretPosition(0);
        panel.add(jScrollPane, BorderLayout.CENTER);
        panel.add(bpanel, BorderLayout.SOUTH);
        setContentPane(panel);
        Dimension screen = getToolkit().getScreenSize();
        Dimension frameSize = new Dimension(800, 400);
        setSize(frameSize);
        setLocation((screen.width - getSize().width) / 2, (screen.height - getSize().height) / 2);
        setVisible(true);
    }


    /**
     * Handles link clicks for both HTML views by opening the link target through java.awt.Desktop.
     */
    class HelpHyperactive implements HyperlinkListener {

        public HelpHyperactive() {
            super();
        }

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only clicks are handled; hover enter and exit events are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // The description is the raw href text, so it is parsed as a URI even when it
                // could not form a URL.
                String s = e.getDescription();
                URI uri;
                try {
                    uri = new URI(s);
                    // Browsing needs both desktop support and the BROWSE action. If either is
                    // missing, the localised "not supported" message is shown instead.
                    if (Desktop.isDesktopSupported()) {
                        if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                            try {
                                Desktop.getDesktop().browse(uri);
                                return;
                            } catch (java.io.IOException ex) {
                                // A browser launch failure is only printed, and no message is
                                // shown to the user.
                                ex.printStackTrace();
                                return;
                            }
                        }
                    }
                    JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("melbetix/Bundle",
                    AppPreferences.getUserLocale()).getString("THIS ACTION IS NOT SUPPORTED ON YOUR SYSTEM."),
                    ResourceBundle.getBundle("melbetix/Bundle",
                    AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
                    return;

                } catch (URISyntaxException ex) {
                    // A link whose href is not a valid URI is logged and otherwise ignored.
                    Logger.getLogger(WelcomeView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    } // End Helphyperactive class
}
