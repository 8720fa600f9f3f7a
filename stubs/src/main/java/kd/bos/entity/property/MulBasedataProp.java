// Stand-in for the platform's kd.bos.entity.property.MulBasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** References to several base objects, one row each with fbasedataid. */
public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {

    private String baseEntityId;

    private int dbType = -5;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    @Override
    public String getFilterControlType() {
        return "mulbasedata";
    }
}
