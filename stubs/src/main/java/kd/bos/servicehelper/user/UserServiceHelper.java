// Stand-in for the platform's kd.bos.servicehelper.user.UserServiceHelper: users of bos_user.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** The avatar (bos_user.picturefield) of each user that has one. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> paths = new HashMap<>();
        for (Long id : userIds) {
            DynamicObject user = Store.find("bos_user", id);
            if (user != null && user.getString("picturefield") != null) {
                paths.put(id, user.getString("picturefield"));
            }
        }
        return paths;
    }

    /** The users in charge of the org (a department row with isincharge). */
    public static List<Long> getManagersOfOrg(long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject user : Store.rows("bos_user")) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (row.getBoolean("isincharge") && row.getDynamicObject("dpt") != null
                    && Long.valueOf(orgId).equals(row.getDynamicObject("dpt").getPkValue()) && !ids.contains(user.getPkValue())) {
                    ids.add((Long) user.getPkValue());
                }
            }
        }
        return ids;
    }

    /** The given fields of the users, in the order of the ids. */
    public static List<Map<String, Object>> get(List<Long> userIds, String[] fields, Object option) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (DynamicObject user : Store.select("bos_user", new QFilter[] {new QFilter("id", "in", userIds)}, null)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String field : fields) {
                map.put(field, "name".equals(field) ? user.getLocaleString(field) : user.get(field));
            }
            users.add(map);
        }
        return users;
    }
}
