// Stand-in for the platform's kd.bos.dataentity.utils.ArrayUtils.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** A copy of the array (of the same component type) with the element added at the end. */
    @SuppressWarnings("unchecked")
    public static <T> T[] add(T[] array, T element) {
        T[] result = array == null ? (T[]) Array.newInstance(element.getClass(), 1) : Arrays.copyOf(array, array.length + 1);
        result[result.length - 1] = element;
        return result;
    }
}
