// Stand-in for the platform's kd.bos.nocode.util.BizButtonUtil: reads business buttons from a form's designer metadata.
package kd.bos.nocode.util;

import java.util.Map;

import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import standin.Designer;
import standin.Item;

public final class BizButtonUtil {

    private BizButtonUtil() {
    }

    /** The form's business button of this key, null if there is none. */
    public static NoCodeBizButtonAp getBizButtonDesignMeta(String formId, String buttonKey) {
        for (Map<String, Object> item : Designer.items(formId, "formmeta")) {
            if ("NoCodeBizButtonAp".equals(item.get("_Type_")) && String.valueOf(buttonKey).equals(item.get("Key"))) {
                return Item.of(item, NoCodeBizButtonAp.class);
            }
        }
        return null;
    }
}
