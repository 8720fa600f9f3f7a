// Stand-in for the platform's kd.bos.entity.property.FieldProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A simple field stored in one column. */
public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

    @Override
    public String getFilterControlType() {
        return "text";
    }
}
