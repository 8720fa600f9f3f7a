// Stand-in for the platform's kd.bos.base.utils.user.UserUtils: user types (bos_usertype) and the filter on a user's types.
package kd.bos.base.utils.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class UserUtils {

    private UserUtils() {
    }

    /** The user types of a category ("1" internal, "2" external). */
    public static List<Long> getUserTypeByCategory(String category) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject type : Store.select("bos_usertype", new QFilter[] {new QFilter("category", "=", category)}, null)) {
            ids.add((Long) type.getPkValue());
        }
        return ids;
    }

    /** Users having one of the types; bos_user.usertypes holds them as ",1,2,". No type: no user. */
    public static QFilter getUserTypesLikeFilter(List<Long> userTypeIds) {
        QFilter filter = new QFilter("usertypes", "in", new ArrayList<>());
        for (Long id : userTypeIds) {
            filter.or(new QFilter("usertypes", "like", "%," + id + ",%"));
        }
        return filter;
    }
}
