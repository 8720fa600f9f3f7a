/*
 * Hands out filter row converters: any non-null field with a non-null compare type gets the same
 * shared default converter, and a null for either gives an empty Optional.
 */
package kd.bos.nocode.restapi.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.nocode.ext.constant.CompareTypeEnum;

/**
 * 过滤行转换器：字段与比较类型都可识别时，转为一行平台过滤行，值取各项的 fieldValue
 */
public final class SimpleFilterRowConverterManager {

    private static final SimpleFilterRowConverter DEFAULT_CONVERTER = (property, compareType, values) -> {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(property.getName());
        row.setCompareType(compareType.getId());
        if (values != null) {
            for (Object value : values) {
                // Map values contribute their fieldValue entry, or null when it is absent; any
                // other value is added as is.
                row.getValue().add(value instanceof java.util.Map ? ((java.util.Map<?, ?>) value).get("fieldValue") : value);
            }
        }
        // Always exactly one row, even for a null or empty value list, which then leaves the row
        // with no values.
        List<SimpleFilterRow> rows = new ArrayList<>(1);
        rows.add(row);
        return rows;
    };

    private SimpleFilterRowConverterManager() {
    }

    public static Optional<SimpleFilterRowConverter> getConverter(IDataEntityProperty property,
                                                                  CompareTypeEnum compareType) {
        if (property == null || compareType == null) {
            return Optional.empty();
        }
        return Optional.of(DEFAULT_CONVERTER);
    }
}
