// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes objects to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves the objects; new ones get their keys here. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject object : dataEntities) {
            Store.save(object);
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        for (Object object : dataEntities) {
            Store.save((DynamicObject) object);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
