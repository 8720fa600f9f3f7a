// Stand-in for the platform's kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper.
package kd.bos.servicehelper.permission.nocode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermResult;
import standin.Perms;
import standin.Store;

public final class NoCodePermissionServiceHelper {

    private NoCodePermissionServiceHelper() {
    }

    /** The data rule of a user on a form as a filter; null when the user may see every row. */
    public static QFilter getDataRuleFilter(long userId, String appId, String formId) {
        return null;
    }

    /** The apps a user may use: every app for an administrator, else the apps the user made. */
    public static Set<String> getUsableAppIds(long userId) {
        Set<String> ids = new HashSet<>();
        for (DynamicObject app : Store.rows("bos_devportal_bizapp")) {
            if (Perms.isAdmin(userId) || app.getLong("creater") == userId) {
                ids.add(app.getString("id"));
            }
        }
        return ids;
    }

    public static Set<String> getManageAppIds(long userId) {
        return getUsableAppIds(userId);
    }

    /** Per app, the forms of other apps applied to it (rows of bos_nocode_form_auth). */
    public static Map<String, Set<String>> getAppliedAppPerm(List<String> appIds) {
        Map<String, Set<String>> applied = new HashMap<>();
        for (DynamicObject row : Store.select("bos_nocode_form_auth", new QFilter[] {new QFilter("applyappid", "in", appIds)}, null)) {
            applied.computeIfAbsent(row.getString("applyappid"), k -> new HashSet<>()).add(row.getString("formid"));
        }
        return applied;
    }

    /** Withdraws the applications of forms: to the given apps, or to every app when none is given. */
    public static PermResult deleteAppliedPerm(Map<String, Set<String>> formApps) {
        formApps.forEach((formId, appIds) -> {
            QFilter filter = new QFilter("formid", "=", formId);
            for (DynamicObject row : Store.select("bos_nocode_form_auth", new QFilter[] {appIds.isEmpty() ? filter
                : filter.and(new QFilter("applyappid", "in", appIds))}, null)) {
                Store.delete("bos_nocode_form_auth", row.getPkValue());
            }
        });
        return new PermResult();
    }
}
