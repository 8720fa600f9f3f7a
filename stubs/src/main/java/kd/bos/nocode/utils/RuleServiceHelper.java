// Stand-in for the platform's kd.bos.nocode.utils.RuleServiceHelper: the rules of no-code forms (rows of bos_nocode_rule).
package kd.bos.nocode.utils;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class RuleServiceHelper {

    private static final String RULE = "bos_nocode_rule";

    private RuleServiceHelper() {
    }

    /** Copies the rules of each source form (key) to its target form (value). */
    public static void cloneRules(Map<String, String> formIds) {
        formIds.forEach((source, target) -> {
            for (DynamicObject rule : Store.select(RULE, new QFilter[] {new QFilter("formid", "=", source)}, null)) {
                DynamicObject copy = Store.copy(rule);
                copy.set("id", null);
                copy.set("formid", target);
                Store.save(copy);
            }
        });
    }

    public static void delRules(String[] formIds) {
        for (DynamicObject rule : Store.select(RULE, new QFilter[] {new QFilter("formid", "in", Arrays.asList(formIds))}, null)) {
            Store.delete(RULE, rule.getPkValue());
        }
    }
}
