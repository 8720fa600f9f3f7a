// Stand-in for the platform's kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp: the root element of a no-code bill form.
package kd.bos.nocode.ext.metadata.form;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.form.FormAp;

public class NoCodeBillFormAp extends FormAp {

    /** The form's system settings as JSON, e.g. {"System_CategoryRecordInfo": true, "System_CategoryBillNo": true}. */
    public String getSysSetting() {
        Object setting = props.get("SysSetting");
        return setting == null || setting instanceof String ? (String) setting : JSON.toJSONString(setting);
    }
}
