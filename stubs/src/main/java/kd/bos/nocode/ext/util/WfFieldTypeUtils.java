// Stand-in for the platform's kd.bos.nocode.ext.util.WfFieldTypeUtils: field types of workflow conditions.
package kd.bos.nocode.ext.util;

public final class WfFieldTypeUtils {

    private WfFieldTypeUtils() {
    }

    public static boolean isRefBill(String fieldType) {
        return fieldType != null && fieldType.startsWith("refbill");
    }
}
