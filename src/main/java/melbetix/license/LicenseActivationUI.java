/*
 * A modal dialog that collects a user ID, password, e-mail address and order number, prefilled
 * from AppPreferences. Confirming with OK or Enter copies the fields back into AppPreferences,
 * closes the dialog and then asks the main view to activate the license. Cancel or Escape closes
 * the dialog without changing anything.
 */
package melbetix.license;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import melbetix.AppPreferences;
import melbetix.MainView;
import melbetix.ui.UITools;

/**
 * Asks for the app-vendor.example account and the order number of a purchased license,
 * stores them and starts the online license activation.
 */
@SuppressWarnings("serial")
public class LicenseActivationUI extends javax.swing.JDialog {
    private MainView topui;
    private JTextField useridField;
    private JPasswordField passwordField;
    private JTextField emailField;
    private JTextField orderField;

    public LicenseActivationUI(MainView owner, String title) {
        super(owner, title, true);
        topui = owner;
        setResizable(false);
        // Only the button labels come from the bundle, loaded for the user's locale; the field
        // labels are fixed English text.
        ResourceBundle bundle = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale());

        useridField = new JTextField(AppPreferences.userid, 24);
        passwordField = new JPasswordField(AppPreferences.password, 24);
        emailField = new JTextField(AppPreferences.emailAddress, 24);
        // A stored order number of zero or less shows as an empty field rather than "0".
        orderField = new JTextField(AppPreferences.orderNo > 0 ? String.valueOf(AppPreferences.orderNo) : "", 24);

        JPanel grid = new JPanel(new SpringLayout());
        grid.setBorder(new EmptyBorder(10, 10, 0, 10));
        grid.add(new JLabel("User ID:"));
        grid.add(useridField);
        grid.add(new JLabel("Password:"));
        grid.add(passwordField);
        grid.add(new JLabel("E-mail address:"));
        grid.add(emailField);
        grid.add(new JLabel("Order number:"));
        grid.add(orderField);
        // Arranges the eight components in 4 rows of label and field, in the order they were
        // added.
        UITools.makeCompactGrid(grid, 4, 2, 0, 0, 5, 5);

        JButton okButton = new JButton(bundle.getString("OK"));
        okButton.addActionListener(e -> activate());
        JButton cancelButton = new JButton(bundle.getString("CANCEL"));
        cancelButton.addActionListener(e -> dispose());
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);

        JPanel con = (JPanel) getContentPane();
        JLabel info = new JLabel("<html><p style='width:300px;'>Enter your app-vendor.example account and the number of your order.</p></html>");
        info.setBorder(new EmptyBorder(10, 10, 0, 10));
        con.add(info, BorderLayout.NORTH);
        con.add(grid, BorderLayout.CENTER);
        con.add(buttonsPanel, BorderLayout.SOUTH);
        // Enter then triggers OK from any field.
        getRootPane().setDefaultButton(okButton);
        con.getActionMap().put("ESC", new AbstractAction("ESC") {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        // Escape works while focus is on any component inside the content pane.
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        pack();
    }

    private void activate() {
        AppPreferences.userid = useridField.getText().trim();
        AppPreferences.password = new String(passwordField.getPassword());
        AppPreferences.emailAddress = emailField.getText().trim();
        // Drops every non-digit, so "#A-1234" becomes "1234".
        String digits = orderField.getText().replaceAll("[^0-9]", "");
        // Up to nine digits always fit an int, the largest being 999999999; empty or longer input
        // stores 0 instead of risking overflow in parseInt.
        AppPreferences.orderNo = digits.length() > 0 && digits.length() < 10 ? Integer.parseInt(digits) : 0;
        // The dialog is closed before activation starts, which then reads the values just stored.
        dispose();
        topui.activateLicense();
    }
}
