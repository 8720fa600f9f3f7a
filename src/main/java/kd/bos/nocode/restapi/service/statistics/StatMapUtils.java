/*
 * Builds one group entry of a statistics result as nested ordered maps; for example
 * getGroupMap("A", "1", "50", 2) gives {name: A, fieldValue: 1, value: {count: 2, percent: 50}}.
 */
package kd.bos.nocode.restapi.service.statistics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 统计结果的 Map 结构
 */
public final class StatMapUtils {

    private StatMapUtils() {
    }

    /**
     * 分组项：{name, fieldValue, value: {count, percent}}
     */
    public static Map<String, Object> getGroupMap(String name, String fieldValue, String percent, int count) {
        // LinkedHashMap keeps insertion order, so the serialized entry lists its keys in the order
        // they are put here.
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("count", count);
        value.put("percent", percent);
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("name", name);
        group.put("fieldValue", fieldValue);
        group.put("value", value);
        return group;
    }
}
