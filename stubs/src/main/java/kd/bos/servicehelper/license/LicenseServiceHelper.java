// Stand-in for the host platform (kd.bos): plain in-memory licence: the mode answered is always the standard one (never 2 or 4).
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    public static int getModeType() {
        // Fixed at 1 in this stub, whatever the licence; the platform reads the mode from the
        // licence.
        return 1;
    }
}
