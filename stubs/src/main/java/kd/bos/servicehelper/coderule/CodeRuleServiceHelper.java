// Stand-in for the platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper: numbers a form's new records.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class CodeRuleServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new ConcurrentHashMap<>();

    static {
        Store.onReset(SEQUENCES::clear);
    }

    private CodeRuleServiceHelper() {
    }

    /** The form's number followed by its next sequence number, e.g. EXPENSE-00001. */
    public static String getNumber(String entityNumber, DynamicObject object, String orgId) {
        return String.format("%s-%05d", entityNumber.toUpperCase(), SEQUENCES.merge(entityNumber, 1, Integer::sum));
    }
}
