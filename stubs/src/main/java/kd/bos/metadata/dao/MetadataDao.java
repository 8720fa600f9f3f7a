// Stand-in for the platform's kd.bos.metadata.dao.MetadataDao: designer metadata kept in memory by form id.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.entity.field.SelectItem;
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
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Entity) {
            return readEntityMeta(id);
        }
        for (Map<String, Object> item : Designer.items(id, "formmeta")) {
            if ("NoCodeBillFormAp".equals(item.get("_Type_"))) {
                Object setting = item.get("SysSetting");
                return new FormMetadata(new NoCodeBillFormAp(setting instanceof String || setting == null
                    ? (String) setting : JSON.toJSONString(setting)));
            }
        }
        return null;
    }

    /** A form's entity part: its items, the select fields with their options; null for an unknown form. */
    @SuppressWarnings("unchecked")
    private static EntityMetadata readEntityMeta(String id) {
        if (Designer.content(id) == null) {
            return null;
        }
        EntityMetadata meta = new EntityMetadata(id);
        for (Map<String, Object> item : Designer.items(id, "entitymeta")) {
            AbstractElement element;
            if ("NoCodeSelectItemField".equals(item.get("_Type_"))) {
                NoCodeSelectItemField field = new NoCodeSelectItemField();
                Map<String, Object> custom = (Map<String, Object>) item.get("CustomContent");
                if (custom != null) {
                    field.getCustomContent().setBgcSwitch((Boolean) custom.get("BgcSwitch"));
                    for (Map<String, Object> op : (List<Map<String, Object>>) custom.getOrDefault("Ops", new ArrayList<>())) {
                        SelectItem option = new SelectItem();
                        option.setValue(String.valueOf(op.get("Value")));
                        option.setLabel(new LocaleString(String.valueOf(op.get("Label"))));
                        option.setBgc((String) op.get("Bgc"));
                        field.getCustomContent().getOps().add(option);
                    }
                }
                element = field;
            } else {
                element = new AbstractElement();
            }
            element.setKey(String.valueOf(item.get("Key")));
            meta.getItems().add(element);
        }
        return meta;
    }
}
