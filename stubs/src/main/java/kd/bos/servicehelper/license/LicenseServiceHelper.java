/** Stand-in of the platform class kd.bos.servicehelper.license.LicenseServiceHelper: a licence server that grants nothing (not single-org manage mode). */
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    /** The licence server stand-in holds no licence, so the single-org manage mode is never licensed. */
    public static boolean isSingleOrgManageMode() {
        return false;
    }
}
