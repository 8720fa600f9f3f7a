// Stand-in for the platform's kd.bos.entity.BillEntityType: a main entity with a bill number field.
package kd.bos.entity;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class BillEntityType extends MainEntityType {

    private String billNo;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) super.getPrimaryKey();
    }
}
