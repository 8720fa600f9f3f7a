// Stand-in for the platform's kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp: the root element of a no-code bill form.
package kd.bos.nocode.ext.metadata.form;

import kd.bos.metadata.form.FormAp;

public class NoCodeBillFormAp extends FormAp {

    private final String sysSetting;

    public NoCodeBillFormAp(String sysSetting) {
        this.sysSetting = sysSetting;
    }

    /** The form's system settings as JSON, e.g. {"System_CategoryRecordInfo": true, "System_CategoryBillNo": true}. */
    public String getSysSetting() {
        return sysSetting;
    }
}
