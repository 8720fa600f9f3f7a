// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue: one value of a filter row.
package kd.bos.nocode.ext.metadata.entity.filter.pojo;

public class FilterValue {

    private Object fieldValue;

    public FilterValue() {
    }

    public FilterValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }
}
