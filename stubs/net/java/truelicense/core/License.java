/*
 * Stand-in for TrueLicense's License bean (net.java.truelicense.core): the fields
 * License.java reads. The stand-in manager never hands one out.
 */
package net.java.truelicense.core;

import java.util.Date;
import javax.security.auth.x500.X500Principal;

public class License {

    private String info;
    private X500Principal holder;
    private Date notAfter;

    public String getInfo() {
        return info;
    }

    public X500Principal getHolder() {
        return holder;
    }

    public Date getNotAfter() {
        return notAfter;
    }
}
