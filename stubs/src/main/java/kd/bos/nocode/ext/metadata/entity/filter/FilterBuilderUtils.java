// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils.
package kd.bos.nocode.ext.metadata.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;

public final class FilterBuilderUtils {

    private FilterBuilderUtils() {
    }

    /** Filter rows {fieldName, fieldType, compareType, value: [{fieldValue} or plain values, or their JSON]}. */
    @SuppressWarnings("unchecked")
    public static List<FilterItem> convert(List<Map<String, Object>> rows) {
        List<FilterItem> items = new ArrayList<>();
        if (rows == null) {
            return items;
        }
        for (Map<String, Object> row : rows) {
            FilterItem item = new FilterItem();
            item.setFieldName((String) row.get("fieldName"));
            item.setFieldType((String) row.get("fieldType"));
            item.setCompareType(row.get("compareType") == null ? null : row.get("compareType").toString());
            Object value = row.get("value");
            List<Object> values = value instanceof String ? JSON.parseArray((String) value)
                : value instanceof List ? (List<Object>) value : new ArrayList<>();
            for (Object one : values) {
                item.getValue().add(new FilterValue(one instanceof Map ? ((Map<String, Object>) one).get("fieldValue")
                    : one));
            }
            items.add(item);
        }
        return items;
    }

    public static String valueList2String(List<FilterValue> values) {
        if (values == null) {
            return "";
        }
        return values.stream().map(v -> v.getFieldValue() == null ? "" : String.valueOf(v.getFieldValue()))
            .collect(Collectors.joining(","));
    }
}
