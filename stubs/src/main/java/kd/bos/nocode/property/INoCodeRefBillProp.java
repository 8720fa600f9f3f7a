// Stand-in for the platform's kd.bos.nocode.property.INoCodeRefBillProp: a reference to bills of another no-code form.
package kd.bos.nocode.property;

import kd.bos.dataentity.entity.DynamicObject;

public interface INoCodeRefBillProp {

    String getBillEntityId();

    String getMainDisplayProperty();

    /** The referenced bills whose keys are listed (comma separated), with the given field. */
    DynamicObject[] loadRefBillObjects(String pks, String field);

    default String getBillEntityNumber() {
        return getBillEntityId();
    }

    default boolean isMultiSelect() {
        return false;
    }
}
