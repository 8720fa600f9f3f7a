/*
 * Builds a sorted copy of a query's selected columns with id always present and first.
 */
package kd.bos.nocode.restapi.common.util;

import java.util.Set;
import java.util.TreeSet;

/**
 * 查询列排序
 */
public final class ComparatorUtil {

    private static final String ID = "id";

    private ComparatorUtil() {
    }

    /**
     * 返回新的有序列集合：id 在前，其余按名称排序
     */
    public static Set<String> getSelect(Set<String> select) {
        // Puts "id" before every other column, then natural string order; for example
        // {"name","age"} becomes [id, age, name].
        Set<String> result = new TreeSet<>((a, b) -> {
            if (a.equals(b)) {
                return 0;
            }
            if (ID.equals(a)) {
                return -1;
            }
            if (ID.equals(b)) {
                return 1;
            }
            return a.compareTo(b);
        });
        if (select != null) {
            result.addAll(select);
        }
        // Added even when select is null or lacks it, so the result always contains id.
        result.add(ID);
        return result;
    }
}
