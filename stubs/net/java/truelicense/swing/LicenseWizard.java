/*
 * Stand-in for TrueLicense's Swing licence import wizard (net.java.truelicense.swing).
 * It tells the user that no licence file can be imported here and installs nothing.
 */
package net.java.truelicense.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import javax.swing.JOptionPane;
import net.java.truelicense.core.LicenseConsumerManager;

public class LicenseWizard {

    private final Component parent;

    public LicenseWizard(LicenseConsumerManager manager, Dialog parent) {
        this.parent = parent;
    }

    public LicenseWizard(LicenseConsumerManager manager, Frame parent) {
        this.parent = parent;
    }

    public int showModalDialog() {
        JOptionPane.showMessageDialog(parent, "License files cannot be imported in this build.",
                "License", JOptionPane.WARNING_MESSAGE);
        return JOptionPane.CANCEL_OPTION;
    }
}
