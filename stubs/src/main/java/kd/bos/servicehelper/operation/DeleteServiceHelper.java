// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes stored objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the matching objects and tells how many there were. */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Store.select(entityName, filters, null)) {
            count += Store.delete(entityName, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
