/*
 * Counts the filtered records of a form by the value of one field and returns each distinct value
 * with its display name, count and percentage. handle loads the rows and asks values for each
 * row's group values, of which there can be several for multi-select, comma-split combo or entry
 * fields. It keys each value with key, keeps the name from name for the first value seen per key,
 * and builds each group through StatMapUtils with percent.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.nocode.restapi.filter.AbstractFilterBuilder;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按字段值分组计数
 */
public class GroupStatHandler {

    /**
     * Display name of the group that collects null values and values whose key is empty.
     */
    private static final String EMPTY_NAME = "空值";

    /**
     * @param formId     表单
     * @param field      分组字段
     * @param filters    过滤条件
     * @param rptType    统计类型，为空时为分组计数
     * @param originName 分组字段为引用时显示的被引用字段，为空时取名称
     * @return {统计类型: 分组列表}
     */
    public Map<String, Object> handle(String formId, String field, QFilter[] filters, String rptType,
                                      String originName) {
        MainEntityType entityType = NcEntityTypeUtil.getDataEntityType(formId);
        // 行政组织的上级组织按组织结构分录的上级统计，同过滤条件的构建
        if ("bos_adminorg".equalsIgnoreCase(entityType.getName()) && "parent".equals(field)) {
            field = AbstractFilterBuilder.STRUTURE_VIEWPARENT_NAME;
        }
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(entityType, field);
        // LinkedHashMap keeps groups in the order their first value appears in the loaded rows;
        // names keeps the name of the first value seen for each key.
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, String> names = new HashMap<>();
        // Only id and the grouped field are loaded; the filters decide which rows are counted.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityType.getName(), "id," + field, filters);
        for (DynamicObject row : rows) {
            for (Object value : values(row, field, property)) {
                String key = key(value);
                counts.merge(key, 1, Integer::sum);
                names.putIfAbsent(key, name(property, value, originName));
            }
        }
        List<Map<String, Object>> groups = new ArrayList<>();
        // Percent is taken against the number of rows, not of values, so when rows yield several
        // values (multi-select or entry rows) the percentages can add up to more than 100.
        counts.forEach((key, count) -> groups.add(StatMapUtils.getGroupMap(names.get(key), key,
            percent(count, rows.length), count)));
        Map<String, Object> result = new HashMap<>();
        // With no rptType the list is stored under "group"; otherwise it is stored under the given
        // string as it stands.
        result.put(rptType == null ? ReportTypeEnum.GROUP.getCode() : rptType, groups);
        return result;
    }

    /**
     * 一行的分组值：多选字段每个选项各算一次
     */
    private List<Object> values(DynamicObject row, String field, IDataEntityProperty property) {
        List<Object> values = new ArrayList<>();
        // For a path such as "entry.field" the part before the first dot is read first; only when
        // it holds a collection is the rest of the path grouped per entry row, otherwise the full
        // path is read from the row below.
        int dot = field.indexOf('.');
        Object value = dot > 0 ? row.get(field.substring(0, dot)) : null;
        if (value instanceof DynamicObjectCollection) {
            // 分录上的字段：每行分录各算一次
            for (DynamicObject entry : (DynamicObjectCollection) value) {
                values.addAll(values(entry, field.substring(dot + 1), property));
            }
            // An empty entry collection still counts the row once, in the empty group.
            return values.isEmpty() ? Collections.singletonList(null) : values;
        }
        value = row.get(field);
        // Multi-basedata values are a list of link rows whose fbasedataid is the referenced
        // record, so a row with two selected items counts in two groups.
        if (property instanceof MulBasedataProp && value instanceof List) {
            for (Object item : (List<?>) value) {
                values.add(((DynamicObject) item).getDynamicObject("fbasedataid"));
            }
        } else if (property instanceof ComboProp && value != null && value.toString().contains(",")) {
            for (String item : value.toString().split(",")) {
                values.add(item);
            }
        } else {
            values.add(value);
        }
        // An empty multi-basedata list still counts the row once, in the empty group.
        if (values.isEmpty()) {
            values.add(null);
        }
        return values;
    }

    /**
     * A referenced record is keyed by its primary key as text and a localized text by its
     * current-locale value; null becomes "", which merges it with empty strings.
     */
    private String key(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? "" : value.toString();
    }

    /**
     * A record's name comes from the originName field, or name when none is given, and falls back
     * to its key when that field is null; a combo value takes the matching item's localized label,
     * else the key itself.
     */
    private String name(IDataEntityProperty property, Object value, String originName) {
        if (value == null || "".equals(key(value))) {
            return EMPTY_NAME;
        }
        if (value instanceof DynamicObject) {
            Object name = ((DynamicObject) value).get(originName == null ? "name" : originName);
            return name == null ? key(value) : key(name);
        }
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                if (item.getValue().equals(value.toString())) {
                    return item.getName().getLocaleValue();
                }
            }
        }
        return key(value);
    }

    /**
     * At most two decimals, rounded half up, trailing zeros removed: 1 of 3 gives "33.33", 1 of 2
     * gives "50" and 2 of 2 gives "100"; a zero total gives "0" instead of dividing by zero.
     */
    private String percent(int count, int total) {
        if (total == 0) {
            return "0";
        }
        return new BigDecimal(count * 100).divide(new BigDecimal(total), 2, RoundingMode.HALF_UP).stripTrailingZeros()
            .toPlainString();
    }
}
