// Stand-in for the platform's kd.bos.nocode.ext.property.NoCodeMulRefBillProp.
package kd.bos.nocode.ext.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import standin.Values;

/** A no-code reference to several bills of another form. */
public class NoCodeMulRefBillProp extends MulBasedataProp implements INoCodeRefBillProp {

    private String mainDisplayProperty;

    @Override
    public String getBillEntityId() {
        return getBaseEntityId();
    }

    @Override
    public String getMainDisplayProperty() {
        return mainDisplayProperty;
    }

    public void setMainDisplayProperty(String mainDisplayProperty) {
        this.mainDisplayProperty = mainDisplayProperty;
    }

    @Override
    public DynamicObject[] loadRefBillObjects(String pks, String field) {
        return Values.loadRefBills(getBaseEntityId(), pks, field);
    }

    /** Whether several bills may be chosen; the stand-in's designer has no single-choice setting for this field. */
    @Override
    public boolean isMultiSelect() {
        return true;
    }
}
