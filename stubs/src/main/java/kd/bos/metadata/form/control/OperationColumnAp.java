// Stand-in for the platform's kd.bos.metadata.form.control.OperationColumnAp: the operation column of a grid.
package kd.bos.metadata.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.metadata.form.ControlAp;
import standin.Item;

public class OperationColumnAp extends ControlAp<OperationColumnAp> {

    private List<OperationColItem> operationColItems;

    @Override
    protected void loaded() {
        operationColItems = Item.list(props.get("OperationColItems"), OperationColItem.class);
    }

    public void setWidth(LocaleString width) {
        props.put("Width", width == null ? null : width.toString());
    }

    public List<OperationColItem> getOperationColItems() {
        if (operationColItems == null) {
            loaded();
        }
        return operationColItems;
    }

    @Override
    public Map<String, Object> toMap() {
        props.put("OperationColItems", Item.maps(getOperationColItems()));
        return props;
    }
}
