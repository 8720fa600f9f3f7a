// Stand-in for the platform's kd.bos.metadata.dao.MetadataDao: designer metadata kept in memory by form id.
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.FormMetadata;
import standin.Designer;
import standin.Store;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static String getAppIdByFormId(String formId) {
        DynamicObject meta = Store.find("bos_formmeta", formId);
        return meta == null ? null : meta.getString("bizappid");
    }

    /** The typed metadata of a form, or null. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        Map<String, Object> content = Designer.content(id);
        if (content == null || Store.find("bos_formmeta", id) == null) {
            return null;
        }
        FormMetadata form = new FormMetadata(content);
        return category == MetaCategory.Entity ? form.getEntityMetadata() : form;
    }

    /** A copy of a form's designer content {"formmeta": {...}, "entitymeta": {...}}, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        Map<String, Object> content = Designer.content(id);
        return content == null ? null
            : JSON.parseObject(JSON.toJSONString(content), LinkedHashMap.class, Feature.OrderedField);
    }

    /**
     * Deletes a form with its runtime entity and rows, unless another form refers to it; once the form's app is
     * deleted, the other forms of that app no longer count.
     */
    public static Map<String, Object> delFormMetadata(String id) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        if (Store.find("bos_formmeta", id) == null) {
            result.put("message", "表单不存在:" + id);
            return result;
        }
        String appId = getAppIdByFormId(id);
        boolean appDeleted = appId != null && Store.find("bos_devportal_bizapp", appId) == null;
        for (DynamicObject form : Store.rows("bos_formmeta")) {
            if (appDeleted && appId.equals(form.getString("bizappid"))) {
                continue;
            }
            for (Map<String, Object> item : Designer.items(form.getString("id"), "entitymeta")) {
                if (id.equals(item.get("BillEntityId")) && !id.equals(form.getString("id"))) {
                    result.put("message", "表单被" + form.getString("name") + "引用，不能删除");
                    return result;
                }
            }
        }
        Store.delete("bos_formmeta", id);
        Store.undefine(id);
        Designer.remove(id);
        result.put("success", true);
        return result;
    }

    public static void clearSubRuntimeMeta(List<String> ids) {
        ids.forEach(EntityMetadataCache::removeDataEntityTypeLocalCache);
    }

    /** Defines the runtime entity of a form again from its designer metadata. */
    public static void rebuildRuntimeMetaById(String id) {
        if (Designer.content(id) != null) {
            Designer.define(Designer.content(id));
        }
    }

    /** The number of the app a form belongs to, or null. */
    public static String getAppNumberByEntityNumber(String entityNumber) {
        String appId = getAppIdByFormId(entityNumber);
        DynamicObject app = appId == null ? null : Store.find("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }
}
