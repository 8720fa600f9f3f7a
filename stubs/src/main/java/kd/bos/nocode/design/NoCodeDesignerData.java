// Stand-in for the platform's kd.bos.nocode.design.NoCodeDesignerData: the designer's model and save of a no-code form.
package kd.bos.nocode.design;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.metadata.dao.NoCodeMetadataDao;
import standin.Designer;
import standin.Item;
import standin.Store;

public class NoCodeDesignerData {

    private static final String[] PARTS = {"formmeta", "entitymeta"};

    /**
     * A new form's designer content: an empty bill, or with isCopy the content of srcFormId, under the given id,
     * name and app (bizappid), of the given modelType.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> createBlankModel(Map<String, Object> params) {
        String id = (String) params.get("id");
        Map<String, Object> content;
        if (Boolean.TRUE.equals(params.get("isCopy"))) {
            String source = (String) params.get("srcFormId");
            if (Designer.content(source) == null) {
                throw new KDBizException("表单不存在:" + source);
            }
            content = copy(Designer.content(source), source, id);
            Item.asMap(content.get("formmeta")).put("ParentId", params.get("parentId"));
        } else {
            content = new LinkedHashMap<>();
            content.put("formmeta", part("NoCodeBillFormAp"));
            content.put("entitymeta", part("NoCodeBillEntity"));
        }
        Map<String, Object> formMeta = Item.asMap(content.get("formmeta"));
        formMeta.put("ModelType", params.get("modelType"));
        if (params.containsKey("enabled")) {
            formMeta.put("Enabled", params.get("enabled"));
        }
        for (String part : PARTS) {
            Map<String, Object> head = ((List<Map<String, Object>>) Item.asMap(content.get(part)).get("Items")).get(0);
            head.put("Id", id);
            head.put("Key", id);
            head.put("Name", params.get("name"));
            head.put("BizappId", params.get("bizappid"));
        }
        return content;
    }

    public Map<String, Object> save(Map<String, Object> content) {
        return save(content, Boolean.TRUE.equals(content.get("fromTemplate")), false);
    }

    /** Saves the form: its metadata as the no-code save fixes it up, its runtime entity and its bos_formmeta row. */
    public Map<String, Object> save(Map<String, Object> content, boolean fromTemplate, boolean layout) {
        FormMetadata form = new FormMetadata(content);
        List<ErrorInfo> errors = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (EntityItem<?> item : form.getEntityMetadata().getItems()) {
            if (item.getKey() != null && !keys.add(item.getKey().toLowerCase())) {
                errors.add(new ErrorInfo("标识重复:" + item.getKey()));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", errors.isEmpty());
        result.put("errors", errors);
        if (errors.isEmpty()) {
            NoCodeMetadataDao.beforeSave(form, form.getEntityMetadata());
            String formId = Designer.define(form.buildDesignMeta(RequestContext.get().getLang().toString()));
            Object enabled = Item.asMap(content.get("formmeta")).get("Enabled");
            if (enabled != null) {
                DynamicObject row = Store.find("bos_formmeta", formId);
                row.set("enabled", enabled);
                Store.save(row);
            }
        }
        return result;
    }

    /** A template form's metadata under a new number. */
    @SuppressWarnings("unchecked")
    public FormMetadata generateTemplateMeta(Map<String, Object> designerMeta, String newNumber) {
        Map<String, Object> root = ((List<Map<String, Object>>) Item.asMap(designerMeta.get("entitymeta")).get("Items")).get(0);
        return new FormMetadata(copy(designerMeta, (String) root.get("Id"), newNumber));
    }

    private static Map<String, Object> part(String type) {
        Map<String, Object> head = new LinkedHashMap<>();
        head.put("_Type_", type);
        List<Object> items = new ArrayList<>();
        items.add(head);
        Map<String, Object> part = new LinkedHashMap<>();
        part.put("Items", items);
        return part;
    }

    /** A copy of designer content in which every value naming the old form names the new one. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> content, String oldId, String newId) {
        Map<String, Object> copy = JSON.parseObject(JSON.toJSONString(content), LinkedHashMap.class, Feature.OrderedField);
        rename(copy, oldId, newId);
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static void rename(Object value, String oldId, String newId) {
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                if (oldId.equals(entry.getValue())) {
                    entry.setValue(newId);
                }
                rename(entry.getValue(), oldId, newId);
            }
        } else if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                rename(item, oldId, newId);
            }
        }
    }

    /** Enables the form (the platform does it in the background; the stand-in at once). */
    public void enableFormAsync(String appId, String formId) {
        DynamicObject meta = Store.find("bos_formmeta", formId);
        if (meta != null && !meta.getBoolean("enabled")) {
            meta.set("enabled", true);
            Store.save(meta);
        }
    }
}
