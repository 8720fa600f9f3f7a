// Stand-in for the platform's kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper.
package kd.bos.servicehelper.permission.nocode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.DataRule;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import standin.Perms;
import standin.Store;

public final class NoCodePermissionServiceHelper {

    private static final Map<String, RolePerm> ROLES = new LinkedHashMap<>();

    static {
        Store.onReset(() -> {
            synchronized (ROLES) {
                ROLES.clear();
            }
        });
    }

    private NoCodePermissionServiceHelper() {
    }

    /** The data rule of a user on a form as a filter; null when the user may see every row. */
    public static QFilter getDataRuleFilter(long userId, String appId, String formId) {
        return Perms.dataRuleFilter(userId, appId, formId);
    }

    public static RolePerm getRolePerm(String id) {
        synchronized (ROLES) {
            RolePerm role = id == null ? null : ROLES.get(id);
            return role == null ? null : copy(role);
        }
    }

    public static Role getRole(String id) {
        Role role = getRolePerm(id);
        if (role == null) {
            throw new KDBizException("角色不存在:" + id);
        }
        return role;
    }

    /** Copies of the roles of an app, as RolePerm. */
    public static List<Role> getRoleByAppId(String appId) {
        List<Role> roles = new ArrayList<>();
        synchronized (ROLES) {
            for (RolePerm role : ROLES.values()) {
                if (Objects.equals(role.getAppId(), appId)) {
                    roles.add(copy(role));
                }
            }
        }
        return roles;
    }

    /** Adds (no id yet) or replaces a role; what is wrong with it goes to its errors and nothing is kept. */
    public static void saveRolePerm(RolePerm role) {
        role.getErrors().clear();
        if (StringUtils.isBlank(NoCodePermHelper.getRoleName(role.getName()))) {
            role.getErrors().add("角色名称不能为空");
        }
        if (StringUtils.isBlank(role.getAppId()) || Store.find("bos_devportal_bizapp", role.getAppId()) == null) {
            role.getErrors().add("应用不存在:" + role.getAppId());
        }
        if (!role.getErrors().isEmpty()) {
            return;
        }
        if (StringUtils.isBlank(role.getId())) {
            role.setId(String.valueOf(Store.newId("perm_role")));
        }
        synchronized (ROLES) {
            ROLES.put(role.getId(), copy(role));
        }
    }

    /** A new role with the permissions, users and orgs of another, placed last in its app. */
    public static RolePerm copyRolePerm(String id, String name) {
        RolePerm role = getRolePerm(id);
        if (role == null) {
            RolePerm missing = new RolePerm();
            missing.getErrors().add("角色不存在:" + id);
            return missing;
        }
        role.setId(null);
        role.setName(name);
        role.setSystem(false);
        role.setSortCode(getRoleByAppId(role.getAppId()).stream().mapToInt(Role::getSortCode).max().orElse(0) + 1);
        saveRolePerm(role);
        return role;
    }

    /** Numbers the roles in the order given; an error text, or "" when done. */
    public static String updateRoleSort(List<String> ids) {
        synchronized (ROLES) {
            for (String id : ids) {
                if (!ROLES.containsKey(id)) {
                    return "角色不存在:" + id;
                }
            }
            for (int i = 0; i < ids.size(); i++) {
                ROLES.get(ids.get(i)).setSortCode(i + 1);
            }
        }
        return "";
    }

    public static void deleteRole(RolePerm role) {
        role.getErrors().clear();
        synchronized (ROLES) {
            if (ROLES.remove(role.getId()) == null) {
                role.getErrors().add("角色不存在:" + role.getId());
            }
        }
    }

    /** Per app, the forms of other apps applied to it (rows of bos_nocode_form_auth). */
    public static Map<String, Set<String>> getAppliedAppPerm(List<String> appIds) {
        Map<String, Set<String>> applied = new LinkedHashMap<>();
        for (DynamicObject row : Store.select("bos_nocode_form_auth",
            new QFilter[] {new QFilter("applyappid", "in", appIds)}, null)) {
            applied.computeIfAbsent(row.getString("applyappid"), k -> new LinkedHashSet<>()).add(row.getString("formid"));
        }
        return applied;
    }

    /** Withdraws the applications of forms (key): to the given apps (value), or to every app when none is given. */
    public static PermResult deleteAppliedPerm(Map<String, ?> formApps) {
        formApps.forEach((formId, value) -> {
            Collection<?> apps = (Collection<?>) value;
            QFilter filter = new QFilter("formid", "=", formId);
            for (DynamicObject row : Store.select("bos_nocode_form_auth", new QFilter[] {apps.isEmpty() ? filter
                : filter.and(new QFilter("applyappid", "in", apps))}, null)) {
                Store.delete("bos_nocode_form_auth", row.getPkValue());
            }
        });
        return new PermResult();
    }

    public static Set<String> getUsableAppIds(long userId) {
        return appIds(userId, false);
    }

    public static Set<String> getManageAppIds(long userId) {
        return appIds(userId, true);
    }

    private static Set<String> appIds(long userId, boolean manage) {
        Set<String> ids = new LinkedHashSet<>();
        for (DynamicObject app : Store.rows("bos_devportal_bizapp")) {
            String id = app.getString("id");
            if (manage ? Perms.manages(userId, id) : Perms.uses(userId, id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static RolePerm copy(RolePerm source) {
        RolePerm role = new RolePerm();
        role.setId(source.getId());
        role.setName(source.getName());
        role.setDescription(source.getDescription());
        role.setAppId(source.getAppId());
        role.setSortCode(source.getSortCode());
        role.setSystem(source.isSystem());
        role.setAppUseType(source.getAppUseType());
        role.setAppManageType(source.getAppManageType());
        role.setAssignUserIds(new LinkedHashSet<>(source.getAssignUserIds()));
        role.setAssignOrgIds(new LinkedHashSet<>(source.getAssignOrgIds()));
        Map<String, EntityPerm> perms = new LinkedHashMap<>();
        source.getEntityNumberPermMap().forEach((key, value) -> {
            EntityPerm perm = new EntityPerm(value.getEntityNumber(), value.getEntityNumber());
            perm.setEntityId(value.getEntityId());
            value.getPermItemMap().forEach((id, item) -> {
                PermItem copied = new PermItem(id);
                copied.getNoPermProperties().addAll(item.getNoPermProperties());
                perm.getPermItemMap().put(id, copied);
            });
            if (value.getDataRule() != null) {
                DataRule rule = new DataRule();
                rule.setType(value.getDataRule().getType());
                rule.setNoCodeRule(value.getDataRule().getNoCodeRule());
                perm.setDataRule(rule);
            }
            perms.put(key, perm);
        });
        role.setEntityNumberPermMap(perms);
        return role;
    }

    /**
     * Per app the user may use, the given permission items each form (or the public entity) of the user's roles
     * gives; an administrator's apps have no entries, which limits no form.
     */
    public static Map<String, Map<String, Set<String>>> getAuthorizedAppEntityNumbers(long userId,
                                                                                      List<String> permItemIds) {
        Map<String, Map<String, Set<String>>> apps = new LinkedHashMap<>();
        for (String appId : getUsableAppIds(userId)) {
            Map<String, Set<String>> forms = new LinkedHashMap<>();
            for (RolePerm role : Perms.isAdmin(userId) ? new ArrayList<RolePerm>() : Perms.roles(userId, appId)) {
                role.getEntityNumberPermMap().forEach((form, perm) -> {
                    Set<String> items = forms.computeIfAbsent(form, k -> new LinkedHashSet<>());
                    perm.getPermItemMap().keySet().stream().filter(permItemIds::contains).forEach(items::add);
                });
            }
            apps.put(appId, forms);
        }
        return apps;
    }
}
