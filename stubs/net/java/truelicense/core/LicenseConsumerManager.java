/*
 * Stand-in for TrueLicense's LicenseConsumerManager (net.java.truelicense.core).
 * No licence key can be installed here: verify() and view() always throw,
 * uninstall() has nothing to remove.
 */
package net.java.truelicense.core;

public class LicenseConsumerManager {

    public void verify() throws LicenseManagementException {
        throw new LicenseManagementException("No license installed");
    }

    public License view() throws LicenseManagementException {
        throw new LicenseManagementException("No license installed");
    }

    public void uninstall() throws LicenseManagementException {
    }
}
