// Stand-in for the platform's kd.bos.nocode.utils.NoCodePermHelper: permission checks of the current user.
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import standin.Perms;

public final class NoCodePermHelper {

    private NoCodePermHelper() {
    }

    private static long user() {
        return RequestContext.get().getCurrUserId();
    }

    /** Whether the request comes through a share link. */
    public static boolean isShare(String appId, String formId, String shareId) {
        return false;
    }

    public static boolean checkFuncPerm(FuncPermItemEnum item, String appId, String formId) {
        return Perms.isAdmin(user());
    }

    public static void verifyFuncPerm(FuncPermItemEnum item, String appId, String formId) {
        if (!checkFuncPerm(item, appId, formId)) {
            throw new KDBizException("无权限");
        }
    }

    /** As verifyFuncPerm, but every form of a template app passes. */
    public static void verifyFuncPermPassTemp(FuncPermItemEnum item, String appId, String formId) {
        if (!NoCodeTemplateUtil.queryTemplateAppIds().contains(appId)) {
            verifyFuncPerm(item, appId, formId);
        }
    }

    /** The fields of a form the current user may not see. */
    public static Set<String> getNoViewFieldPermSet(String appId, String formId) {
        return new HashSet<>();
    }

    /** The data-rule filters of the current user on a form (entries may be null). */
    public static List<QFilter> getDataPermFilters(String appId, String formId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(NoCodePermissionServiceHelper.getDataRuleFilter(user(), appId, formId));
        return filters;
    }

    /** The filters with the current user's data rule added. */
    public static QFilter[] combinePermFilter(String appId, String formId, QFilter[] filters) {
        List<QFilter> all = new ArrayList<>();
        if (filters != null) {
            all.addAll(java.util.Arrays.asList(filters));
        }
        QFilter rule = NoCodePermissionServiceHelper.getDataRuleFilter(user(), appId, formId);
        if (rule != null) {
            all.add(rule);
        }
        return all.toArray(new QFilter[0]);
    }

    /** Refuses a user who may not manage the app. */
    public static void verifyManage(String appId) {
        if (!Perms.isAdmin(user()) && !NoCodePermissionServiceHelper.getManageAppIds(user()).contains(appId)) {
            throw new KDBizException("无应用管理权限");
        }
    }

    /** Whether a record of the form lies within the current user's data rule. */
    public static boolean checkDataPermInNoCode(String appId, String formId, long pk) {
        return QueryServiceHelper.exists(formId, combinePermFilter(appId, formId, new QFilter[] {new QFilter("id", "=", pk)}));
    }

    /** Drops the roles of a deleted app; the stand-in keeps no roles yet. */
    public static void delAppRoles(String appId) {
        // no role store in the stand-in yet
    }
}
