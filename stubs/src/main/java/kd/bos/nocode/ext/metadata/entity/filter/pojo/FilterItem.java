// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem: one configured filter row.
package kd.bos.nocode.ext.metadata.entity.filter.pojo;

import java.util.ArrayList;
import java.util.List;

public class FilterItem {

    private String fieldName;

    private String fieldType;

    private String compareType;

    private List<FilterValue> value = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
