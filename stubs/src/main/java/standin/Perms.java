// Part of the stand-in platform: who may do what. An administrator passes every check; other users need roles.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.DataRule;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

public final class Perms {

    private Perms() {
    }

    /** Whether a user is marked administrator (bos_user.isadmin). */
    public static boolean isAdmin(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }

    /** The roles of an app given to the user or to one of the user's departments. */
    public static List<RolePerm> roles(long userId, String appId) {
        Set<Long> orgs = new HashSet<>();
        DynamicObject user = Store.find("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (row.getDynamicObject("dpt") != null) {
                    orgs.add((Long) row.getDynamicObject("dpt").getPkValue());
                }
            }
        }
        List<RolePerm> roles = new ArrayList<>();
        for (Role role : NoCodePermissionServiceHelper.getRoleByAppId(appId)) {
            RolePerm perm = (RolePerm) role;
            if (perm.getAssignUserIds().contains(userId) || perm.getAssignOrgIds().stream().anyMatch(orgs::contains)) {
                roles.add(perm);
            }
        }
        return roles;
    }

    public static boolean manages(long userId, String appId) {
        return isAdmin(userId) || roles(userId, appId).stream().anyMatch(r -> r.getAppManageType() == AppManageTypeEnum.ALL);
    }

    public static boolean uses(long userId, String appId) {
        return isAdmin(userId) || !roles(userId, appId).isEmpty();
    }

    /** Whether one of the user's roles gives the permission item on the form (or on every form of the app). */
    public static boolean funcPerm(long userId, String appId, String formId, FuncPermItemEnum item) {
        if (isAdmin(userId)) {
            return true;
        }
        for (RolePerm role : roles(userId, app(appId, formId))) {
            EntityPerm perm = entityPerm(role, formId);
            if (perm != null && perm.getPermItemMap().containsKey(item.getId())) {
                return true;
            }
        }
        return false;
    }

    /** The fields that every role letting the user view the form hides. */
    public static Set<String> noViewFields(long userId, String appId, String formId) {
        Set<String> hidden = null;
        for (RolePerm role : isAdmin(userId) ? new ArrayList<RolePerm>() : roles(userId, app(appId, formId))) {
            EntityPerm perm = entityPerm(role, formId);
            PermItem view = perm == null ? null : perm.getPermItemMap().get(FuncPermItemEnum.view.getId());
            if (view != null && hidden == null) {
                hidden = new HashSet<>(view.getNoPermProperties());
            } else if (view != null) {
                hidden.retainAll(view.getNoPermProperties());
            }
        }
        return hidden == null ? new HashSet<>() : hidden;
    }

    /** The records of the form the user's roles reach, OR-ed over the roles; null when they reach every record. */
    public static QFilter dataRuleFilter(long userId, String appId, String formId) {
        QFilter result = null;
        for (RolePerm role : isAdmin(userId) ? new ArrayList<RolePerm>() : roles(userId, app(appId, formId))) {
            EntityPerm perm = entityPerm(role, formId);
            if (perm == null || perm.getPermItemMap().isEmpty()) {
                continue;
            }
            QFilter rule = ruleFilter(perm.getDataRule(), formId);
            if (rule == null) {
                return null;
            }
            result = result == null ? rule : result.or(rule);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static QFilter ruleFilter(DataRule rule, String formId) {
        if (rule == null || rule.getType() == DataRuleTypeEnum.ALL || StringUtils.isBlank(rule.getNoCodeRule())) {
            return null;
        }
        List<Map<String, Object>> rows = (List) JSON.parseArray(rule.getNoCodeRule(), Map.class);
        if (rows.isEmpty()) {
            return null;
        }
        QFilter[] filters = FilterUtil.getQFilters(formId, ListFilterConfigUtils.buildFilter(rows, formId));
        if (filters.length == 0) {
            // a rule that cannot be read reaches no record
            return new QFilter("id", "in", new ArrayList<>());
        }
        for (int i = 1; i < filters.length; i++) {
            filters[0].and(filters[i]);
        }
        return filters[0];
    }

    private static EntityPerm entityPerm(RolePerm role, String formId) {
        EntityPerm perm = role.getEntityNumberPermMap().get(formId);
        return perm != null ? perm : role.getEntityNumberPermMap().get(EntityPerm.PUBLIC_ENTITY);
    }

    private static String app(String appId, String formId) {
        return StringUtils.isNotBlank(appId) ? appId : MetadataDao.getAppIdByFormId(formId);
    }
}
