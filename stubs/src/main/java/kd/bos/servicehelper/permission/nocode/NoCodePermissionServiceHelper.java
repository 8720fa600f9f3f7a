// Stand-in for the platform's kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper.
package kd.bos.servicehelper.permission.nocode;

import kd.bos.orm.query.QFilter;

public final class NoCodePermissionServiceHelper {

    private NoCodePermissionServiceHelper() {
    }

    /** The data rule of a user on a form as a filter; null when the user may see every row. */
    public static QFilter getDataRuleFilter(long userId, String appId, String formId) {
        return null;
    }
}
