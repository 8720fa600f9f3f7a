/*
 * Builds mutable LinkedHashMaps from one to four key-value pairs, each larger overload delegating
 * to the next smaller one and then adding its last pair, so keys keep their argument order.
 */
package kd.bos.nocode.restapi.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 可修改的 Map 构造
 */
public final class Maps {

    private Maps() {
    }

    public static Map<String, Object> of(String k1, Object v1) {
        // A later equal key overwrites the earlier value but keeps the first position, since
        // LinkedHashMap keeps insertion order when a key is put again.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(k1, v1);
        return map;
    }

    public static Map<String, Object> of(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> map = of(k1, v1);
        map.put(k2, v2);
        return map;
    }

    public static Map<String, Object> of(String k1, Object v1, String k2, Object v2, String k3, Object v3) {
        Map<String, Object> map = of(k1, v1, k2, v2);
        map.put(k3, v3);
        return map;
    }

    public static Map<String, Object> of(String k1, Object v1, String k2, Object v2, String k3, Object v3, String k4, Object v4) {
        Map<String, Object> map = of(k1, v1, k2, v2, k3, v3);
        map.put(k4, v4);
        return map;
    }
}
