// Stand-in for the platform's kd.bos.form.operatecol.OperationColItem: one operation of an operation column.
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;
import standin.Item;

public class OperationColItem extends Item {

    public void setOperationKey(String operationKey) {
        props.put("OperationKey", operationKey);
    }

    public void setOperationName(LocaleString operationName) {
        props.put("OperationName", operationName == null ? null : operationName.toString());
    }
}
