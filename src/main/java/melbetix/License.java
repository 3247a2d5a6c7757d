/*
 * Enforces a TrueLicense-based license, moving a shared status held in AppPreferences between
 * "trial", "full" and "grace" and showing Swing dialogs at each change. validateLicense is the
 * single decision point: a one-thread scheduler calls it every hour, and both import-wizard
 * methods call it as soon as the wizard closes. It verifies through one shared
 * LicenseConsumerManager and checks that the license info names this machine's SystemID. It falls
 * back to trial mode once a 14-day grace period after expiry has passed, or on a SystemID
 * mismatch, where it also uninstalls the license. The getters expose the holder, the expiry and
 * grace dates, and a cached day count to other code.
 */
package melbetix;

import com.ctndev.truelicense.maven.keymgr.LicensingSchema;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.java.truelicense.core.LicenseConsumerManager;
import net.java.truelicense.core.LicenseManagementException;
import net.java.truelicense.swing.LicenseWizard;

public final class License {
    public static final boolean allowLicenseUninstall = false;
    public static final boolean checkSystemId = true;

    /**
     * The first scheduled check runs one hour after the class loads; earlier checks happen only
     * through direct validateLicense calls such as the wizard methods.
     */
    private static final long workerDelaySecondsInitial = 3600L;
    private static final long workerDelaySecondsPeriodic = 3600L;
    private static final int gracePeriodDays = 14;

    private static final LicenseConsumerManager licenseManager = LicensingSchema.manager();
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Cached whole days until expiry, written only when the status is "full" and the pre-expiry
     * warning has not yet been shown, so it stays 0 until then and is not refreshed afterwards.
     */
    private static long daysUntilExpiration = 0;

    //  Create a background worker that will verify the current license periodically
    static {
        // A single-thread pool runs the checks one at a time, so two scheduled checks never
        // overlap.
        scheduler.scheduleAtFixedRate(new TimerTask() {
                                          public void run() {
                                              validateLicense();
                                          }
                                      },workerDelaySecondsInitial,workerDelaySecondsPeriodic, TimeUnit.SECONDS);
    }

    ////////////////////////////////////////////////////////////////////////////////
    //   * Private methods for showing dialogs
    ////////////////////////////////////////////////////////////////////////////////
    private static void showBuyDialog(String title, String bodyText, String buyButtonText, String buttonUri) {
        Object[] options = {buyButtonText, "Close"};
        // The body is wrapped in a fixed-width HTML paragraph so JOptionPane wraps long text. The
        // return value is the chosen option index: 0 is the buy button, while Close (1) and
        // closing the window (-1) do nothing.
        int click = JOptionPane.showOptionDialog(null,
                "<html><p style='width:400px;'>"+bodyText+"</p></html>",
                title,JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE,
                null, options, options[0]);
        if (click == 0) {
            try {
                URI uri = new URI(buttonUri);
                ResourceView.browse(uri);
            } catch (URISyntaxException ex) {
                // A malformed URI is only logged, and the dialog simply closes.
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private static void showJustActivatedDialog() {
        JOptionPane.showMessageDialog(null,
                "Your license file has been imported, and the Melbetix full version has been unlocked. The restrictions have been removed.\n\n" +
                        "The license file may now be moved or deleted, since it is not needed for Melbetix to stay unlocked.\n\n" +
                        "Please restart the program to launch the full version."
                , "License import successful",JOptionPane.WARNING_MESSAGE);
    }

    private static void showLicenseExpiredDialog() {
        showBuyDialog("License file expired","The license file that you most recently imported into this version of Melbetix expired more than "+gracePeriodDays+
                " days ago. Therefore, the restrictions found in trial versions of this software have been reinstated.<br><br>"+
                "To remove these restrictions, you should go to wordsmith.example to obtain a new license file, and then import that license file into this program using the appropriate option under the About menu."+
                "<br><br>","Visit your account page at wordsmith.example",AppPreferences.account_url);
    }

    private static void showLicenseGracePeriodStartDialog(String gracePeriodEndDateStr) {
        showBuyDialog("License file expired","Your current license file has expired. To ensure ongoing, unrestricted use of this " +
                        "copy of Melbetix, you should visit wordsmith.example to obtain a new license file. After you obtain the " +
                        "license file, you should import it into this software using the option provided under the About menu item."+
                        "<br><br>If you do not obtain and import a new license file by "+
                        gracePeriodEndDateStr+", the restrictions that are present in trial versions of Melbetix will be reinstated.<br><br>",
                "Visit your account page at wordsmith.example",AppPreferences.account_url);
    }

    private static void showUpcomingGracePeriodDialog() {
        showBuyDialog("License file expires soon","Your current Melbetix license file is valid through "+getNotAfter().toString()+
                ".<br><br>After that time, you will have "+gracePeriodDays+" days to visit the wordsmith.example website to obtain a "+
                "new license file, and then to import that license file into this copy of Melbetix.<br><br>If a new license file is not "+
                "imported within "+gracePeriodDays+" days of the expiration, the restrictions that are present in trial versions of Melbetix "+
                "will be reinstated.<br><br>","Visit your account page at wordsmith.example",AppPreferences.account_url);
    }

    private static void showWrongSystemDialog() {
        showBuyDialog("Wrong system","The Melbetix license file you have imported is valid, however, the local " +
                "SystemID does not match the SystemID associated with the license file.<br><br>" +
                "Wordsmith may be installed on two systems for each license purchase. You may request an " +
                "additional license file  for use on a second computer by contacting Wordsmith support.<br><br>",
                "Request license file",AppPreferences.contact_url);
    }

    public static void showVerifyViewLicensingOptionsDialog() {
        showBuyDialog("Valid license file","Your current Melbetix license file is valid through "+getNotAfter().toString()+
                ".<br><br>Would you still like to visit wordsmith.example to view licensing options?<br><br>",
                "View licensing options at wordsmith.example",AppPreferences.purchase_url);
    }

    ////////////////////////////////////////////////////////////////////////////////
    //   Validate the current license file
    ////////////////////////////////////////////////////////////////////////////////
    public static boolean validateLicense() {
        Date now = new Date();

        try {
            licenseManager.verify();
        } catch (LicenseManagementException e) {
            // If the status is already "trial" there is nothing to downgrade, so a failed verify
            // just returns false.
            if (!AppPreferences.lastLicenseCheckResult.equals("trial")) {
                Date notAfter = getNotAfter();
                Date gracePeriodEnd = getGracePeriodEnd();
                // Example: notAfter on day 10 gives a grace end on day 24, so a check on day 15
                // lands here and returns true. Both comparisons are strict, so an instant exactly
                // on either boundary falls through.
                if (now.after(notAfter) && now.before(gracePeriodEnd)) {
                    // Only the first check inside the window shows the dialog; later checks see
                    // "grace" and just return true.
                    if (AppPreferences.lastLicenseCheckResult.equals("full")) {
                        AppPreferences.lastLicenseCheckResult = "grace";
                        showLicenseGracePeriodStartDialog(gracePeriodEnd.toString());
                    }
                    return true;
                }

                // A check on day 25 lands here. The warning flag is reset so that any future
                // license gets its own pre-expiry warning.
                if (now.after(gracePeriodEnd)) {
                    AppPreferences.isTrialVersion = true;
                    AppPreferences.lastLicenseCheckResult = "trial";
                    AppPreferences.licensePreGracePeriodWarningShown = false;
                    showLicenseExpiredDialog();
                    return false;
                }
            }
            // Reached when verification fails outside both windows, for example before notAfter;
            // the status is left unchanged.
            return false;
        }

        if (validateSystemId()) {
            // The pre-expiry warning is shown at most once until the flag is reset by a fall back
            // to trial.
            if (AppPreferences.lastLicenseCheckResult.equals("full") && !AppPreferences.licensePreGracePeriodWarningShown) {
                Date notAfter = getNotAfter();
                // 86400000 is milliseconds per day, and integer division truncates: 7 days 23
                // hours left gives 7, so the warning shows, while 8 days 1 hour gives 8 and it
                // does not yet.
                daysUntilExpiration = (notAfter.getTime() - now.getTime()) / (long) 86400000;
                if (daysUntilExpiration <= (long) 7) {
                    showUpcomingGracePeriodDialog();
                    AppPreferences.licensePreGracePeriodWarningShown = true;
                }
            }

            // This must run before the status is overwritten with "full" below, or a trial-to-full
            // activation would go unannounced.
            if (AppPreferences.lastLicenseCheckResult.equals("trial")) {
                showJustActivatedDialog();
            }

            // This also moves a "grace" status back to "full" without any dialog once a newly
            // imported license verifies.
            AppPreferences.isTrialVersion = false;
            AppPreferences.lastLicenseCheckResult = "full";
            return true;
        }

        // After the uninstall, later verify calls fail while the status is "trial", so they return
        // false silently instead of repeating this dialog.
        showWrongSystemDialog();
        AppPreferences.isTrialVersion = true;
        AppPreferences.lastLicenseCheckResult = "trial";
        AppPreferences.licensePreGracePeriodWarningShown = false;

        uninstallCurrentLicense();
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Verify this License is tied to this System's System Id
    ////////////////////////////////////////////////////////////////////////////////
    private static boolean validateSystemId() {
        // checkSystemId is a compile-time true constant, so the comparison below always runs.
        if (!checkSystemId) { return true; }

        String licenseInfo;
        try {
            licenseInfo = licenseManager.view().getInfo();
        } catch (LicenseManagementException e) {
            System.out.println(e.getMessage());
            return false;
        }
        // The info string must match exactly, with the same prefix, case and spacing; anything
        // else counts as the wrong system.
        if (licenseInfo.equals("SystemId:" + AppPreferences.systemID)) {
            return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //  Remove the currently installed license
    ////////////////////////////////////////////////////////////////////////////////
    private static void uninstallCurrentLicense() {
            try {
                // A failure here is only printed, because the caller has already switched the
                // status to trial.
                licenseManager.uninstall();
            } catch (LicenseManagementException e) {
                System.out.println(e.getMessage());
            }

    }

    ////////////////////////////////////////////////////////////////////////////////
    //   Get license details
    ////////////////////////////////////////////////////////////////////////////////
    public static String getHolder() {
        String licenseHolder = "";
        try {
            // Only a leading "CN=" is removed, so "CN=Example Holder" becomes "Example Holder" and
            // any later name components stay. The method returns "" if the license cannot be
            // viewed.
            licenseHolder = licenseManager.view().getHolder().getName().replaceAll("^CN=", "");
        } catch (LicenseManagementException e) {
            System.out.println(e.getMessage());
        }
        return licenseHolder;
    }

    public static Date getNotAfter() {
        // If the license cannot be viewed, the current time is returned as the expiry.
        Date notAfterDate = new Date();
        try {
            notAfterDate = licenseManager.view().getNotAfter();
        } catch (LicenseManagementException e) {
            System.out.println(e.getMessage());
        }
        return notAfterDate;
    }

    public static Date getGracePeriodEnd() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getNotAfter());
        // Calendar adds calendar days and keeps the time of day, so noon on day 10 becomes noon on
        // day 24, rolling over month ends as needed.
        cal.add(Calendar.DATE, gracePeriodDays);
        return cal.getTime();
    }

    public static long getDaysUntilExpiration() {
        return daysUntilExpiration;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //   Launch the dialog for importing license files
    ////////////////////////////////////////////////////////////////////////////////

    public static void showLicenseFileImportWizard(final JDialog parentDialog) {
        LicenseWizard wizard = new LicenseWizard(licenseManager, parentDialog);
        // The modal wizard blocks until it closes; revalidating then moves a fresh import from
        // "trial" to "full" and shows the activation dialog.
        wizard.showModalDialog();
        validateLicense();
    }

    public static void showLicenseFileImportWizard(final JFrame parentFrame) {
        LicenseWizard wizard = new LicenseWizard(licenseManager, parentFrame);
        // This is the same flow with a frame parent: block until the wizard closes, then
        // revalidate.
        wizard.showModalDialog();
        validateLicense();
    }

    public static boolean isPerpetual() {
        // This reads the cached day count rather than the license, so it returns false until a
        // check in the "full" state has computed a value above 18250.
        if (getDaysUntilExpiration() > (long) 18250) return true;
        return false;
    }
}
