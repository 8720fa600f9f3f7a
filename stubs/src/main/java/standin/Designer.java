// Part of the stand-in platform: turns a no-code form's designer metadata into its runtime entity.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Designer metadata: {"formmeta": {"Items": [...]}, "entitymeta": {"Items": [root entity, fields and entries]}}.
 * Each entity item has "_Type_", "Id", "Key", "Name" and "ParentId" (the entity or entry it belongs to).
 */
public final class Designer {

    private static final Map<String, String> PROPS = new HashMap<>();

    private static final Map<String, String> TARGETS = new HashMap<>();

    private static final Map<String, Map<String, Object>> CONTENTS = new ConcurrentHashMap<>();

    static {
        Store.onReset(CONTENTS::clear);
        PROPS.put("NoCodeTextField", "TextProp");
        PROPS.put("NoCodeRichTextField", "NoCodeRichTextProp");
        PROPS.put("NoCodeDecimalField", "NoCodeDecimalProp");
        PROPS.put("NoCodeDateField", "DateTimeProp");
        PROPS.put("NoCodeCreateDateField", "DateTimeProp");
        PROPS.put("NoCodeModifyDateField", "DateTimeProp");
        PROPS.put("NoCodeSelectItemField", "ComboProp");
        PROPS.put("ComboField", "ComboProp");
        PROPS.put("NoCodeBillNoField", "TextProp");
        PROPS.put("NoCodeRefBillField", "NoCodeRefBillProp");
        PROPS.put("NoCodeMulRefBillField", "NoCodeMulRefBillProp");
        PROPS.put("NoCodeCreatorField", "NoCodeCreatorProp");
        PROPS.put("NoCodeModifierField", "NoCodeModifierProp");
        PROPS.put("OrgField", "BasedataProp");
        PROPS.put("NoCodeAttachmentUploadField", "NoCodeAttachmentProp");
        PROPS.put("NoCodeImageUploadField", "PictureProp");
        PROPS.put("NoCodeEntryEntity", "EntryProp");
        TARGETS.put("NoCodeCreatorField", "bos_user");
        TARGETS.put("NoCodeModifierField", "bos_user");
        TARGETS.put("OrgField", "bos_org");
        TARGETS.put("NoCodeAttachmentUploadField", "bd_attachment");
    }

    private Designer() {
    }

    /** Registers the runtime entity of a form and keeps its bos_formmeta row; returns the form id. */
    @SuppressWarnings("unchecked")
    public static String define(Map<String, Object> content) {
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) content
            .get("entitymeta")).get("Items");
        Map<String, Object> root = items.get(0);
        String formId = String.valueOf(root.get("Id"));
        Map<String, Object> definition = new LinkedHashMap<>();
        definition.put("name", root.get("Name"));
        definition.put("kind", "nocode");
        definition.put("appId", root.get("BizappId"));
        definition.put("table", root.getOrDefault("TableName", "t_nc_" + formId));
        definition.put("fields", fields(items, formId, definition));
        Store.define(formId, definition);
        CONTENTS.put(formId, content);

        DynamicObject meta = Store.find("bos_formmeta", formId);
        if (meta == null) {
            meta = new DynamicObject(Store.type("bos_formmeta"));
            meta.set("id", formId);
            meta.set("istemplate", false);
            meta.set("enabled", true);
            meta.set("type", "0");
            meta.set("modeltype", "NoCodeModel");
        }
        meta.set("number", formId);
        meta.set("name", new LocaleString(String.valueOf(root.get("Name"))));
        meta.set("bizappid", root.get("BizappId"));
        Store.save(meta);
        return formId;
    }

    /** The designer metadata a form was last saved with, or null. */
    public static Map<String, Object> content(String formId) {
        return formId == null ? null : CONTENTS.get(formId);
    }

    /** The items of a form's "formmeta" or "entitymeta" part. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> items(String formId, String part) {
        Map<String, Object> content = content(formId);
        Map<String, Object> meta = content == null ? null : (Map<String, Object>) content.get(part);
        return meta == null || meta.get("Items") == null ? new ArrayList<>() : (List<Map<String, Object>>) meta.get("Items");
    }

    private static Map<String, Object> fields(List<Map<String, Object>> items, String parentId,
                                              Map<String, Object> owner) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map<String, Object> item : items) {
            String type = String.valueOf(item.get("_Type_"));
            if (!parentId.equals(String.valueOf(item.get("ParentId"))) || !PROPS.containsKey(type)) {
                continue;
            }
            String key = String.valueOf(item.get("Key"));
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("prop", Boolean.TRUE.equals(item.get("MultiSelect")) ? "NoCodeMulComboProp" : PROPS.get(type));
            field.put("name", item.getOrDefault("Name", key));
            field.put("required", item.get("MustInput"));
            field.put("scale", item.get("Scale"));
            field.put("mainDisplay", item.getOrDefault("PropsDisplay", "name"));
            field.put("entity", item.getOrDefault("BillEntityId", TARGETS.get(type)));
            field.put("items", options(item));
            field.put("format", item.get("FormatType"));
            if ("NoCodeBillNoField".equals(type)) {
                owner.put("billNo", key);
            }
            if ("NoCodeEntryEntity".equals(type)) {
                field.put("fields", fields(items, String.valueOf(item.get("Id")), field));
            }
            fields.put(key, field);
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> options(Map<String, Object> item) {
        Map<String, Object> options = new LinkedHashMap<>();
        Map<String, Object> content = (Map<String, Object>) item.get("CustomContent");
        if (content != null && content.get("Ops") != null) {
            for (Map<String, Object> op : (List<Map<String, Object>>) content.get("Ops")) {
                options.put(String.valueOf(op.get("Value")), op.get("Label"));
            }
        }
        return options;
    }

    /** The designer metadata of every form as it is now. */
    static Map<String, Map<String, Object>> contents() {
        return new HashMap<>(CONTENTS);
    }

    /** Puts back the designer metadata that {@link #contents()} gave. */
    static void restore(Map<String, Map<String, Object>> contents) {
        CONTENTS.clear();
        CONTENTS.putAll(contents);
    }

    /** Forgets the designer metadata of a deleted form. */
    public static void remove(String formId) {
        CONTENTS.remove(formId);
    }
}
