// Stand-in for the platform's kd.bos.entity.property.RefBillProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A reference to one bill of another form. */
public class RefBillProp extends BasedataProp {

    private IDataEntityProperty refIdProp;

    public IDataEntityProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }
}
