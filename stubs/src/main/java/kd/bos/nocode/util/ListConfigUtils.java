// Stand-in for the platform's kd.bos.nocode.util.ListConfigUtils: list columns of no-code forms.
package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.api.model.ListFilterRequestBO;
import kd.bos.orm.query.QFilter;
import standin.Designer;

public final class ListConfigUtils {

    private ListConfigUtils() {
    }

    /** The columns to select: the given keys (or every direct field when none is given), with id. */
    public static Set<String> sureSelectSet(String formId, List<String> fieldKeys) {
        Set<String> select = new LinkedHashSet<>();
        select.add("id");
        if (fieldKeys == null || fieldKeys.isEmpty()) {
            select.addAll(getDirectFields(formId).keySet());
        } else {
            select.addAll(fieldKeys);
        }
        return select;
    }

    /** The fields on the form's main entity (not in its entries), by key. */
    public static Map<String, IDataEntityProperty> getDirectFields(String formId) {
        return new LinkedHashMap<>(EntityMetadataCache.getDataEntityType(formId).getFields());
    }

    public static Map<String, IDataEntityProperty> getDirectFields(String formId, boolean expandRefBill,
                                                                   List<String> fieldKeys) {
        Map<String, IDataEntityProperty> fields = getDirectFields(formId);
        if (fieldKeys != null && !fieldKeys.isEmpty()) {
            fields.keySet().retainAll(fieldKeys);
        }
        return fields;
    }

    /** Drops the rows whose fieldName is no property of the form. */
    public static void clearNoExistField(String formId, List<Map<String, Object>> rows) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        rows.removeIf(row -> type.findProperty((String) row.get("fieldName")) == null);
    }

    /** The list columns of a form: number, name, field type, shown and not locked. */
    public static List<Map<String, Object>> getListItemConfig(String formId) {
        Map<String, String> fieldTypes = new LinkedHashMap<>();
        for (Map<String, Object> item : Designer.items(formId, "entitymeta")) {
            fieldTypes.put(String.valueOf(item.get("Key")), String.valueOf(item.get("_Type_")));
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (IDataEntityProperty field : getDirectFields(formId).values()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("number", field.getName());
            item.put("name", field.getDisplayName().getLocaleValue());
            item.put("type", fieldTypes.getOrDefault(field.getName(), field.getClass().getSimpleName()));
            item.put("display", true);
            item.put("locked", false);
            items.add(item);
        }
        return items;
    }

    /** An order clause from order items {number, isAsc}. */
    public static String buildOrderInfo(List<Map<String, Object>> orderInfo) {
        List<String> parts = new ArrayList<>();
        for (Map<String, Object> item : orderInfo) {
            boolean asc = !Objects.equals(item.get("isAsc"), Boolean.FALSE);
            parts.add(item.get("number") + (asc ? " asc" : " desc"));
        }
        return String.join(",", parts);
    }

    /** The filter of the saved filter configuration of a form for an environment. */
    public static QFilter[] getQFilterByEnv(ListFilterRequestBO requestBO, String env) {
        QFilter filter = new QFilter("formid", "=", requestBO.getFormId());
        filter.and(new QFilter("userid", "=", requestBO.getUserId()));
        return filter.toArray();
    }
}
