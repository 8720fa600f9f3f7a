// Stand-in for the platform's kd.bos.nocode.ext.metadata.form.container.NoCodeAdvConBarItemAp: a toolbar button.
package kd.bos.nocode.ext.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class NoCodeAdvConBarItemAp extends ControlAp<NoCodeAdvConBarItemAp> {

    public void setOperationKey(String operationKey) {
        props.put("OperationKey", operationKey);
    }

    public void setBtnType(String btnType) {
        props.put("BtnType", btnType);
    }

    public void setIcon(String icon) {
        props.put("Icon", icon);
    }

    /** null: shown; "": hidden. */
    public void setVisible(String visible) {
        props.put("Visible", visible);
    }
}
