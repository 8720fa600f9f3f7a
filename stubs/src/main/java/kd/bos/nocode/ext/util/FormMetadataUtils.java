// Stand-in for the platform's kd.bos.nocode.ext.util.FormMetadataUtils: reads a form's designer metadata.
package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.utils.FormMetaUtil;
import standin.Designer;
import standin.Store;

public final class FormMetadataUtils {

    private FormMetadataUtils() {
    }

    public static boolean existByFormId(String formId) {
        return Store.find("bos_formmeta", formId) != null;
    }

    /** The business buttons of a form, in the order the designer lists them. */
    public static List<NoCodeBizButtonAp> getBizButtonsRuntimeMeta(String formId) {
        List<NoCodeBizButtonAp> buttons = new ArrayList<>();
        for (Map<String, Object> item : Designer.items(formId, "formmeta")) {
            if ("NoCodeBizButtonAp".equals(item.get("_Type_"))) {
                buttons.add(JSON.parseObject(JSON.toJSONString(item), NoCodeBizButtonAp.class));
            }
        }
        return buttons;
    }

    public static boolean existByFormNumber(String number) {
        return FormMetaUtil.getFormIdByNumber(number) != null;
    }

    /** Renames a form: its designer metadata, runtime entity and bos_formmeta row. */
    public static void setFormName(String formId, LocaleString name) {
        Map<String, Object> content = Designer.content(formId);
        if (content != null) {
            Designer.items(formId, "formmeta").get(0).put("Name", name.toString());
            Designer.items(formId, "entitymeta").get(0).put("Name", name.toString());
            Designer.define(content);
        }
    }
}
