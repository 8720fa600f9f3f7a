// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper.
package kd.bos.servicehelper.permission;

import standin.Perms;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId) {
        return Perms.isAdmin(userId);
    }
}
