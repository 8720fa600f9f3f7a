// Stand-in for the platform's kd.bos.entity.property.BasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/** A reference to one object of a base entity; the key is kept under name + "_id". */
public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getFilterControlType() {
        return "basedata";
    }
}
