// Stand-in for the platform's kd.bos.servicehelper.user.UserServiceHelper: user avatars from the bos_user rows.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class UserServiceHelper {

    /** What users without an avatar of their own show, when the caller asks for it. */
    private static final String DEFAULT_AVATAR = "/images/pc/emotion/default_person.png";

    private UserServiceHelper() {
    }

    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean withDefault) {
        Map<Long, String> avatars = new HashMap<>(userIds.size());
        for (Long userId : userIds) {
            DynamicObject user = Store.find("bos_user", userId);
            Object avatar = user == null ? null : user.get("avatar");
            if (avatar != null || withDefault) {
                avatars.put(userId, avatar == null ? DEFAULT_AVATAR : avatar.toString());
            }
        }
        return avatars;
    }
}
