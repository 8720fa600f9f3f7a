/*
 * Mutable bean describing one field to update in a batch edit: field key, update mode, raw value
 * and the resolved property metadata.
 */
package kd.bos.nocode.restapi.service.batch.pojo;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 待更新字段：字段标识、更新模式和新值（单个值、值列表或逗号分隔的多个值）
 */
public class PendingField {

    private String field;

    private FieldUpdateModeEnum updateMode;

    /**
     * Raw value as received; FieldValueHelper accepts a single value, a collection, or for
     * multi-select fields a comma-separated string.
     */
    private Object value;

    /**
     * Transient, so Java serialization leaves it out; it must be set before FieldValueHelper reads
     * it, since nothing here resolves it from field.
     */
    private transient IDataEntityProperty property;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public FieldUpdateModeEnum getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(FieldUpdateModeEnum updateMode) {
        this.updateMode = updateMode;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }
}
