// Stand-in for the platform's kd.bos.org.utils.OrgViewUtils: the org tree of bos_org (parent field).
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class OrgViewUtils {

    private OrgViewUtils() {
    }

    /** The orgs under the given ones at any depth, with the given ones when includeSelf. */
    public static List<Long> getSubOrgIdIncludeGrand(String viewNumber, List<Long> orgIds, boolean includeSelf,
                                                     Object option) {
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : Store.rows("bos_org")) {
                DynamicObject parent = org.getDynamicObject("parent");
                if (parent != null && level.contains(parent.getPkValue()) && !result.contains(org.getPkValue())) {
                    next.add((Long) org.getPkValue());
                }
            }
            result.addAll(next);
            level = next;
        }
        return result;
    }
}
