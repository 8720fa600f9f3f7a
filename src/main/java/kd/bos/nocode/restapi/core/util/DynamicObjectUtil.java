/*
 * Turns DynamicObject rows into nested maps for output. The top-level properties come from the
 * given type, and each value passes through value, which unwraps localized strings, turns
 * collections into lists and expands referenced objects one level deep. References below that
 * level are reduced to their primary keys.
 */
package kd.bos.nocode.restapi.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 按 DynamicObject 结构序列化：属性名到值，引用对象与分录为嵌套的 Map 与列表
 */
public final class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * 只序列化给定类型中的属性
     */
    public static List<Map<String, Object>> serializeToMap(DynamicObject[] objects, DynamicObjectType type) {
        // objects must not be null; a null element yields an empty map rather than being skipped.
        List<Map<String, Object>> rows = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            rows.add(serializeToMap(object, type));
        }
        return rows;
    }

    public static Map<String, Object> serializeToMap(DynamicObject object, DynamicObjectType type) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (object == null) {
            return map;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            // expand is true here, so a directly referenced object becomes a map of its own
            // properties.
            map.put(property.getName(), value(object.get(property.getName()), true));
        }
        return map;
    }

    /**
     * 引用对象只展开一层，更深的引用只给主键
     */
    private static Object value(Object value, boolean expand) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                // Rows keep the caller's expand flag, so top-level entry rows are expanded to maps
                // while their own references collapse to keys.
                rows.add(value(row, expand));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (!expand) {
                return object.getPkValue();
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
                // Passing false stops recursion: a reference inside this object becomes its
                // primary key, and a collection inside it becomes a list of keys.
                map.put(property.getName(), value(object.get(property.getName()), false));
            }
            return map;
        }
        return value;
    }
}
