/*
 * Stand-in for the TrueLicense licensing schema of the vendor's key manager
 * (com.ctndev.truelicense.maven.keymgr), which no registry here serves.
 * It hands out a consumer manager that holds no licence and refuses every check.
 */
package com.ctndev.truelicense.maven.keymgr;

import net.java.truelicense.core.LicenseConsumerManager;

public final class LicensingSchema {

    private LicensingSchema() {
    }

    public static LicenseConsumerManager manager() {
        return new LicenseConsumerManager();
    }
}
