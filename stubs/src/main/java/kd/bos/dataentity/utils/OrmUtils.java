// Stand-in for the platform's kd.bos.dataentity.utils.OrmUtils: copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Store;

public final class OrmUtils {

    private OrmUtils() {
    }

    /** A deep copy of the object with its entry rows; with clearPk the copy and its rows have no keys yet. */
    public static Object clone(DynamicObject source, boolean onlyDbProps, boolean clearPk) {
        DynamicObject copy = Store.copy(source);
        if (clearPk) {
            clearKeys(copy);
        }
        return copy;
    }

    private static void clearKeys(DynamicObject object) {
        if (object.getDataEntityType().getPrimaryKey() != null) {
            object.getValues().remove(object.getDataEntityType().getPrimaryKey().getName());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(OrmUtils::clearKeys);
            }
        }
    }
}
