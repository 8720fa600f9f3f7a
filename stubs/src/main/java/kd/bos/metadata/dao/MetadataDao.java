// Stand-in for the platform's kd.bos.metadata.dao.MetadataDao: designer metadata kept in memory by form id.
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import standin.Designer;
import standin.Store;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static String getAppIdByFormId(String formId) {
        DynamicObject meta = Store.find("bos_formmeta", formId);
        return meta == null ? null : meta.getString("bizappid");
    }

    /** A form's designer metadata as last saved (its root from the "formmeta" items), or null for an unknown form. */
    public static FormMetadata readMeta(String id, MetaCategory category) {
        for (Map<String, Object> item : Designer.items(id, "formmeta")) {
            if ("NoCodeBillFormAp".equals(item.get("_Type_"))) {
                Object setting = item.get("SysSetting");
                return new FormMetadata(new NoCodeBillFormAp(setting instanceof String || setting == null
                    ? (String) setting : JSON.toJSONString(setting)));
            }
        }
        return null;
    }
}
