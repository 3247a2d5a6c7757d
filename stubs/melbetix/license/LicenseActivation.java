// Stand-in for the vendor's licence server (WordPress account login and WooCommerce order lookup at
// app-vendor.example), which cannot be reached here. It always refuses: no login, no active order, and the
// error text says the licence server is not reachable. It never activates a licence.
package melbetix.license;

public class LicenseActivation {

    private static String error;

    public static boolean loginToWordPress(String user, String password) {
        error = "The license server is not reachable. Your license for " + user + " could not be checked.";
        return false;
    }

    public static int connectToWooCommerceOrders(long orderNo, String email) {
        error = "The license server is not reachable. Order " + orderNo + " (" + email + ") could not be checked.";
        return -1;
    }

    public static String getWPConnectionError() {
        return error;
    }
}
