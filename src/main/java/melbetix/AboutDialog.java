/*
 * Builds a small "about" window and installs dropped update files. The three-argument constructor
 * fills the content pane with one centred label and an OK button, which either disposes the
 * dialog, as does the Escape key. The label shows the product version from AppPreferences, whether
 * a licence is active, and the Java and operating-system properties. The one-argument constructor
 * only records the owner. installZip and installJar write into AppPreferences.packagePath and
 * report either success or the IOException message in a message dialog parented on the owning
 * MainView.
 */
package melbetix;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Shows the product name, the version, the licence state and the system; installs dropped updates.
 */
public class AboutDialog extends JDialog {

    /**
     * Set by both constructors and used as the parent of the install message dialogs, so those
     * dialogs work even when the dialog has no content.
     */
    private final MainView topui;

    /**
     * Builds no content and leaves resizing enabled; only the install methods are usable on a
     * dialog made this way.
     */
    public AboutDialog(MainView owner) {
        super(owner);
        topui = owner;
    }

    public AboutDialog(MainView owner, String title, boolean modal) {
        super(owner, title, modal);
        topui = owner;
        setResizable(false);
        // Read once at construction, so the line does not change if the licence state changes
        // while the dialog is open.
        String licence = AppPreferences.hasActiveLicense() ? "Licensed version" : "Trial version";
        // The Java and OS details come from system properties read when the dialog is built; a
        // missing property appears as the text "null".
        String text = "<html><div style='text-align:center'>"
                + "<b style='font-size:larger'>Melbetix " + AppPreferences.productID + "</b><br>"
                + "AI assistant for translators<br><br>"
                + licence + "<br><br>"
                + "Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")<br>"
                + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")"
                + "</div></html>";
        JLabel label = new JLabel(text, JLabel.CENTER);
        // ImageIcon loads the file by path and does not throw if it is missing, so the label then
        // shows text only.
        label.setIcon(new ImageIcon(AppPreferences.packagePath + AppPreferences.fs + "Melbetix.png"));
        label.setHorizontalTextPosition(JLabel.CENTER);
        // Places the text under the icon, both centred horizontally.
        label.setVerticalTextPosition(JLabel.BOTTOM);
        label.setBorder(BorderFactory.createEmptyBorder(20, 30, 10, 30));

        // The button caption comes from the melbetix/Bundle resource for the default locale;
        // getString throws MissingResourceException if the key "OK" is absent.
        JButton ok = new JButton(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        ok.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(ok);

        JPanel content = (JPanel) getContentPane();
        content.setLayout(new BorderLayout());
        content.add(label, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child component has the
        // focus.
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        content.getActionMap().put("ESC", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // Enter then triggers OK as well.
        getRootPane().setDefaultButton(ok);
        // Sizes the window to the label and button panel; since resizing is off, this is its final
        // size.
        pack();
    }

    /**
     * Unpacks an update archive into the install folder.
     */
    void installZip(File file) {
        // Normalised so the startsWith test below compares paths in the same form.
        Path dir = new File(AppPreferences.packagePath).toPath().normalize();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                // Example: entry "lib/a.jar" becomes dir/lib/a.jar and is written, while
                // "../x.jar" normalises to a path beside dir, fails startsWith and is skipped
                // without any message.
                Path target = dir.resolve(entry.getName()).normalize();
                if (!target.startsWith(dir)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Archives may list files without their directory entries, so the parent
                    // folders are created first.
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        // Installed files are overwritten. An IOException part way leaves the
                        // earlier entries written and shows the failure message instead of the
                        // success message.
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            JOptionPane.showMessageDialog(topui, "The update is installed. Start Melbetix again.");
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(topui, "The update failed: " + ex.getMessage());
        }
    }

    /**
     * Copies a jar (an update or a plug-in) into the install folder.
     */
    void installJar(File file) {
        try {
            // Only the file name is kept, so a jar of the same name in the install folder is
            // replaced.
            Files.copy(file.toPath(), new File(AppPreferences.packagePath, file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            JOptionPane.showMessageDialog(topui, file.getName() + " is installed. Start Melbetix again.");
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(topui, "The installation failed: " + ex.getMessage());
        }
    }
}
