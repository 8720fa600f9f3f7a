/*
 * Null-tolerant emptiness checks for arrays, collections and maps: a null reference counts as
 * empty, so callers need no separate null check.
 */
package kd.bos.nocode.restapi.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * 集合工具
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * True only for a non-null collection with at least one element.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
