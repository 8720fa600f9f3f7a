// Part of the stand-in platform: who may do what. An administrator passes every check; other users need roles.
package standin;

import kd.bos.dataentity.entity.DynamicObject;

public final class Perms {

    private Perms() {
    }

    /** Whether a user is marked administrator (bos_user.isadmin). */
    public static boolean isAdmin(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }
}
