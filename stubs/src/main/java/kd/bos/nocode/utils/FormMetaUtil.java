// Stand-in for the platform's kd.bos.nocode.utils.FormMetaUtil: form and app metadata helpers.
package kd.bos.nocode.utils;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class FormMetaUtil {

    private FormMetaUtil() {
    }

    /** The app a form belongs to, or "" when it is unknown. */
    public static String getAppIdByFormId(String formId) {
        DynamicObject meta = Store.find("bos_formmeta", formId);
        String appId = meta == null ? null : meta.getString("bizappid");
        return appId == null ? "" : appId;
    }
}
