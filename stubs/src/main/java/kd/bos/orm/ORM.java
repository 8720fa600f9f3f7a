// Stand-in for the platform's kd.bos.orm.ORM.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(Store.type(type.getName()));
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.select(entityName, filters, null).size();
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !Store.select(entityName, filters, null).isEmpty();
    }
}
