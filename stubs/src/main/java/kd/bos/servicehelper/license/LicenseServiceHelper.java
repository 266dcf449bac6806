// Stand-in for the host platform's licence service: it grants no licence, ever.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static boolean checkCloudLicense(String cloud) {
        return false;
    }

    public static boolean checkGroupLicense(String group) {
        return false;
    }
}
