/*
 * Guards data-center operations with the RuntimePermission kd.bos.datacenter. The permission is
 * asked for only when a SecurityManager is installed; without one, check does nothing.
 */
package kd.bos.security;

public class PermissionManager {

    private static final RuntimePermission PERMISSION = new RuntimePermission("kd.bos.datacenter");

    /**
     * Asks the installed SecurityManager, if there is one, for the data center permission.
     */
    @SuppressWarnings("removal")
    public static void check() {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            // The installed manager throws SecurityException when its policy denies the
            // permission.
            securityManager.checkPermission(PERMISSION);
        }
    }
}
