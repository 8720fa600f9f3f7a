// Stand-in for the platform's kd.bos.nocode.utils.NoCodePermHelper: permission checks of the current user.
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.DataRule;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import standin.Perms;
import standin.Store;

public final class NoCodePermHelper {

    private NoCodePermHelper() {
    }

    private static long user() {
        return RequestContext.get().getCurrUserId();
    }

    /** Whether the request comes through a share link. */
    public static boolean isShare(String appId, String formId, String shareId) {
        DynamicObject share = share(shareId);
        return share != null && (appId == null || appId.equals(share.getString("appid")))
            && (formId == null || formId.equals(share.getString("formid")));
    }

    public static boolean checkFuncPerm(FuncPermItemEnum item, String appId, String formId) {
        return Perms.funcPerm(user(), appId, formId, item);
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
        return Perms.noViewFields(user(), appId, formId);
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

    public static boolean isViewShare(String shareId) {
        DynamicObject share = share(shareId);
        return share != null && share.getBoolean("viewshare");
    }

    public static boolean isAddShare(String shareId) {
        DynamicObject share = share(shareId);
        return share != null && share.getBoolean("addshare");
    }

    /** A share record (bos_nocode_share), or null. */
    private static DynamicObject share(String shareId) {
        return StringUtils.isBlank(shareId) ? null : Store.find("bos_nocode_share", shareId);
    }

    /** Each function permission of the current user on the form, by number. */
    public static void queryFuncPermItems(String formId, String appId, Map<String, Object> ret) {
        for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
            ret.put(item.getNumber(), checkFuncPerm(item, appId, formId));
        }
    }

    /** Whether the record lies within the current user's data rule on the form. */
    public static boolean checkDataPermInNoCode(String appId, String formId, long pk) {
        QFilter rule = NoCodePermissionServiceHelper.getDataRuleFilter(user(), appId, formId);
        return rule == null || Store.select(formId, new QFilter[] {new QFilter("id", "=", pk), rule}, null).size() > 0;
    }

    public static void queryManagePerm(String appId, Map<String, Object> ret) {
        ret.put("manage", Perms.manages(user(), appId));
        ret.put("use", Perms.uses(user(), appId));
    }

    public static boolean checkUserAppManageInNoCode(long userId, String appId) {
        return Perms.manages(userId, appId);
    }

    public static void verifyManage(String appId) {
        if (!Perms.manages(user(), appId)) {
            throw new KDBizException("没有应用的管理权限");
        }
    }

    public static void verifyUsePerm(String appId) {
        if (!Perms.uses(user(), appId)) {
            throw new KDBizException("没有应用的使用权限");
        }
    }

    /** The stored name of a role: the name and a unique suffix, so that equal names may live in many apps. */
    public static String setRoleName(String name, String uid) {
        return (name == null ? "" : name) + "$" + uid;
    }

    public static String getRoleName(String stored) {
        return stored == null || stored.lastIndexOf('$') < 0 ? stored : stored.substring(0, stored.lastIndexOf('$'));
    }

    /** The system role of a new app: it manages the app and has every permission; given to the current user. */
    public static void genAdminRole(String appId) {
        RolePerm role = new RolePerm();
        role.setAppId(appId);
        role.setName(setRoleName("管理员", ID.genStringId()));
        role.setSystem(true);
        role.setAppManageType(AppManageTypeEnum.ALL);
        role.setAppUseType(AppUseTypeEnum.OWN);
        EntityPerm perm = EntityPerm.createPublicEntityInstance();
        for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
            perm.getPermItemMap().put(item.getId(), new PermItem(item.getId()));
        }
        DataRule rule = new DataRule();
        rule.setType(DataRuleTypeEnum.ALL);
        perm.setDataRule(rule);
        role.getEntityNumberPermMap().put(perm.getEntityNumber(), perm);
        role.getAssignUserIds().add(user());
        NoCodePermissionServiceHelper.saveRolePerm(role);
        if (!role.getErrors().isEmpty()) {
            throw new KDBizException(String.join(",", role.getErrors()));
        }
    }

    public static void delAppRoles(String appId) {
        for (Role role : NoCodePermissionServiceHelper.getRoleByAppId(appId)) {
            NoCodePermissionServiceHelper.deleteRole((RolePerm) role);
        }
    }
}
