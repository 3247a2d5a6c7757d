/*
 * Stand-in for TrueLicense's checked LicenseManagementException (net.java.truelicense.core).
 */
package net.java.truelicense.core;

public class LicenseManagementException extends Exception {

    public LicenseManagementException(String message) {
        super(message);
    }
}
