// Stand-in for the platform's kd.bos.nocode.utils.NoCodeOrgServiceHelper: orgs of bos_org.
package kd.bos.nocode.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class NoCodeOrgServiceHelper {

    private NoCodeOrgServiceHelper() {
    }

    /** The id of the org with this number, or -1. */
    public static long getOrgIdByOrgNumber(String number) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "id", new QFilter[] {new QFilter("number", "=", number)});
        return org == null ? -1L : (Long) org.getPkValue();
    }
}
