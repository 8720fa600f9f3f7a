// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField: a select field.
package kd.bos.nocode.ext.metadata.entity.field;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.entity.EntityItem;

public class NoCodeSelectItemField extends EntityItem<NoCodeSelectItemField> {

    public void setFieldName(String fieldName) {
        props.put("FieldName", fieldName);
    }

    @SuppressWarnings("unchecked")
    public Features getFeatures() {
        return new Features((Map<String, Object>) props.computeIfAbsent("Features", k -> new LinkedHashMap<>()));
    }

    public void setSupportQingAnalysis(boolean support) {
        props.put("SupportQingAnalysis", support);
    }

    private CustomSelectContent customContent;

    /** The options, read from the designer map once and written back with it. */
    @SuppressWarnings("unchecked")
    public CustomSelectContent getCustomContent() {
        if (customContent == null) {
            customContent = CustomSelectContent.fromMap((Map<String, Object>) props.get("CustomContent"));
        }
        return customContent;
    }

    public void setCustomContent(CustomSelectContent content) {
        customContent = content;
        props.put("CustomContent", content.toMap());
    }

    @Override
    public Map<String, Object> toMap() {
        if (customContent != null) {
            props.put("CustomContent", customContent.toMap());
        }
        return props;
    }

    /** What may be done with the field's value (copy, import, export, ...). */
    public static class Features {

        private final Map<String, Object> map;

        Features(Map<String, Object> map) {
            this.map = map;
        }

        public void setCopyable(boolean value) {
            map.put("Copyable", value);
        }

        public void setImportable(boolean value) {
            map.put("Importable", value);
        }

        public void setExportable(boolean value) {
            map.put("Exportable", value);
        }

        public void setBulkEditable(boolean value) {
            map.put("BulkEditable", value);
        }

        public void setF7BatchFill(boolean value) {
            map.put("F7BatchFill", value);
        }

        public void setConvertTote(boolean value) {
            map.put("ConvertTote", value);
        }
    }
}
