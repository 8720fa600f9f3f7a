// Stand-in for the platform's kd.bos.nocode.ext.property.NoCodeRefBillProp.
package kd.bos.nocode.ext.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.RefBillProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import standin.Values;

/** A no-code reference to one bill of another form. */
public class NoCodeRefBillProp extends RefBillProp implements INoCodeRefBillProp {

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
}
