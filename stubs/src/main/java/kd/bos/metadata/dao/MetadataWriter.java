// Stand-in for the platform's kd.bos.metadata.dao.MetadataWriter: writes the options of select fields back into a
// form's designer metadata and rebuilds its runtime entity.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.field.CustomSelectContent;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.entity.field.SelectItem;
import standin.Designer;

public class MetadataWriter {

    public MetadataWriter(String modelType) {
    }

    public void save(boolean insert, FormMetadata formMetadata, EntityMetadata entityMetadata) {
        String formId = entityMetadata.getId();
        Map<String, Object> content = Designer.content(formId);
        Map<String, Map<String, Object>> items = new LinkedHashMap<>();
        for (Map<String, Object> item : Designer.items(formId, "entitymeta")) {
            items.put(String.valueOf(item.get("Key")), item);
        }
        for (AbstractElement element : entityMetadata.getItems()) {
            Map<String, Object> item = items.get(element.getKey());
            if (element instanceof NoCodeSelectItemField && item != null) {
                CustomSelectContent select = ((NoCodeSelectItemField) element).getCustomContent();
                List<Map<String, Object>> ops = new ArrayList<>();
                for (SelectItem op : select.getOps()) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("Value", op.getValue());
                    map.put("Label", op.getLabel() == null ? op.getValue() : op.getLabel().getLocaleValue());
                    map.put("Bgc", op.getBgc());
                    ops.add(map);
                }
                Map<String, Object> custom = new LinkedHashMap<>();
                custom.put("BgcSwitch", select.getBgcSwitch());
                custom.put("Ops", ops);
                item.put("CustomContent", custom);
            }
        }
        Designer.define(content);
    }
}
