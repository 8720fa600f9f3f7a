// Stand-in for the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: the org tree of bos_org (parent field), or of bos_adminorg (structure rows per view).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** Each org's direct superior in the view (0 for a root). */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> map = new HashMap<>();
        for (Long orgId : orgIds) {
            DynamicObject org = Store.find("bos_org", orgId);
            DynamicObject parent = org == null ? adminParent(viewNumber, orgId) : org.getDynamicObject("parent");
            map.put(orgId, parent == null ? 0L : (Long) parent.getPkValue());
        }
        return map;
    }

    public static Map<String, Object> getOrgProperty(Long orgId, List<String> properties) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject org = Store.find("bos_org", orgId);
        if (org == null) {
            org = Store.find("bos_adminorg", orgId);
        }
        if (org != null) {
            for (String property : properties) {
                map.put(property, org.get(property));
            }
        }
        return map;
    }

    /** An org of bos_adminorg: the superior its structure row of the view names. */
    private static DynamicObject adminParent(String viewNumber, Long orgId) {
        DynamicObject org = Store.find("bos_adminorg", orgId);
        if (org != null) {
            for (DynamicObject row : org.getDynamicObjectCollection("structure")) {
                if (viewNumber.equals(row.getString("view"))) {
                    return row.getDynamicObject("viewparent");
                }
            }
        }
        return null;
    }

    /** The org without a superior (the first one stored). */
    public static long getRootOrgId() {
        for (DynamicObject org : Store.rows("bos_org")) {
            if (org.getDynamicObject("parent") == null) {
                return (Long) org.getPkValue();
            }
        }
        return 0L;
    }
}
