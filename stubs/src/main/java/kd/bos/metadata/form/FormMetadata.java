// Stand-in for the platform's kd.bos.metadata.form.FormMetadata: a form's designer metadata as typed items.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.nocode.ext.metadata.form.control.NoCodeEntryAp;
import standin.Item;

public class FormMetadata extends AbstractMetadata {

    private final List<ControlAp<?>> items;

    private final EntityMetadata entityMetadata;

    /** The typed metadata of designer content {"formmeta": {...}, "entitymeta": {...}} (the content is copied). */
    @SuppressWarnings("unchecked")
    public FormMetadata(Map<String, Object> content) {
        Map<String, Object> copy = JSON.parseObject(JSON.toJSONString(content), LinkedHashMap.class, Feature.OrderedField);
        read(Item.asMap(copy.get("formmeta")));
        items = (List<ControlAp<?>>) (List<?>) Item.list(Item.asMap(copy.get("formmeta")).get("Items"), ControlAp.class);
        entityMetadata = new EntityMetadata(Item.asMap(copy.get("entitymeta")));
        for (ControlAp<?> item : items) {
            for (EntityItem<?> entity : entityMetadata.getItems()) {
                if (item instanceof NoCodeEntryAp && item.getId() != null && item.getId().equals(entity.getId())) {
                    ((NoCodeEntryAp) item).setEntry(entity);
                }
            }
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public String getModelType() {
        Object modelType = meta.get("ModelType");
        return modelType == null ? null : modelType.toString();
    }

    public void setKey(String key) {
        items.get(0).setKey(key);
    }

    /** The name of the form and of its main entity. */
    public void setName(LocaleString name) {
        items.get(0).setName(name);
        entityMetadata.getRootEntity().setName(name);
    }

    public String getBizappId() {
        Object bizappId = items.get(0).toMap().get("BizappId");
        return bizappId == null ? null : bizappId.toString();
    }

    public void setBizappId(String bizappId) {
        items.get(0).toMap().put("BizappId", bizappId);
        entityMetadata.setBizappId(bizappId);
    }

    public void beginInit() {
        // nothing is bound in the stand-in
    }

    public void endInit() {
        // nothing is bound in the stand-in
    }

    public void createIndex(boolean rebuild) {
        // items are looked up by id when read
    }

    /** The designer content of the form as it is now. */
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> formMeta = new LinkedHashMap<>(meta);
        formMeta.put("Items", Item.maps(items));
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("formmeta", formMeta);
        content.put("entitymeta", entityMetadata.toMap());
        return content;
    }

    public FormAp getRootAp() {
        return (FormAp) items.get(0);
    }
}
