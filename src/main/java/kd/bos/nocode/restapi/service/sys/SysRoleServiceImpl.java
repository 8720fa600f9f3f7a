/*
 * Exposes create, update, copy, reorder, query and delete of no-code app roles over the REST API,
 * picking the operation from the runtime type of the request parameter. Saves turn each request
 * map into a RolePerm holding function, data and field permissions plus assigned users and
 * organizations, then persist it through NoCodePermissionServiceHelper. Queries rebuild the same
 * map shape from stored roles, so the keys written by the save path ("funcPermSet", "record",
 * "filters", "fieldPermSet", "manage", "useType", "users", "orgs") are read back by the query
 * path. Every path runs NoCodePermHelper.verifyManage on the role's app before returning or
 * changing role data.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.DataRule;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

public class SysRoleServiceImpl {

    /**
     * Picks the handler by checking the parameter's runtime type: save, then query, then delete;
     * any other parameter type ends in a RestApiException. The cast of each handler's result to
     * RestApiServiceData<R> is unchecked, so callers must ask for the result type that matches the
     * parameter they pass.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if(param instanceof RestApiSaveParam) {
            RoleServiceSaveImpl roleServiceSave = new RoleServiceSaveImpl();
            return (RestApiServiceData<R>)roleServiceSave.execute((RestApiSaveParam) param);
        }
        else if(param instanceof RestApiQueryParam) {
            RoleServiceQueryImpl roleServiceQuery = new RoleServiceQueryImpl();
            return (RestApiServiceData<R>)roleServiceQuery.execute((RestApiQueryParam) param);
        }
        else if(param instanceof RestApiDeleteParam) {
            RoleDeleteServiceImpl roleServiceDelete = new RoleDeleteServiceImpl();
            return (RestApiServiceData<R>)roleServiceDelete.execute((RestApiDeleteParam) param);
        }
        throw new RestApiException("请求不支持");
    }
    
    private static final Log log = LogFactory.getLog(SysRoleServiceImpl.class);
    /**
     * Keys shared by the incoming save maps and the outgoing query rows; PROP_NAME and PROP_NUMBER
     * also name the fields loaded for users and organizations.
     */
    private static final String PROP_ID = "id";//角色id
    private static final String PROP_NAME = "name";//角色名称
    private static final String PROP_NUMBER = "number";//角色编码
    private static final String PROP_DESC = "desc";//描述
    private static final String PROP_SEQ = "seq";//排序号
    private static final String PROP_APPID = "appId";//应用id
    
    private static final int ROLE_NAME_MAX_LENGTH = 50;
    
    /**
     * Handles role saves: a reorder request, or one row per map that is either copied, updated
     * when an id is given, or created when it is not.
     */
    public static class RoleServiceSaveImpl implements SaveRestApiService {

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            // The request body must be a map; a missing "reorder" key means false, while a present
            // non-Boolean value fails the cast.
            boolean reorder = (boolean)((Map<String, Object>)param.getRequest().getData()).getOrDefault("reorder",false);
            List<RestApiSaveItemData> saveIds = executeSave(param.getDataList(),reorder);
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(saveIds);
            long modelTimeCost = System.currentTimeMillis() - startTime;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);
            // allMatch on an empty list is true, so a reorder call, which returns no rows, counts
            // as success; otherwise one failed row makes the whole response fail with DATA_INVALID
            // while still carrying every row's result.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "操作失败", response, modelTimeCost);
        
        }
    
        /**
         * 功能说明：执行角色的重新排序、复制、新增或更新保存
         * 参数说明：@param sourceDatas
         * 参数说明：@param reorder
         * 返回说明：@return
         */
        protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas,boolean reorder) {
            List<RestApiSaveItemData> results = new ArrayList<>(sourceDatas.size());
            if (reorder) {
                // reorder runs outside the per-row try block, so an exception it throws leaves
                // executeSave and execute instead of becoming a row error.
                reorder(sourceDatas);
                return results;
            }
            for (Map<String, Object> dataMap : sourceDatas) {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                try {
                    boolean copy = (boolean)dataMap.getOrDefault("copy",false);
                    // A copy row only needs the source id; the rest of the map is ignored and the
                    // new role's id is returned as the row id.
                    if (copy) {
                        apiSaveData.setId(copyRole(dataMap));
                        apiSaveData.setBillStatus(true);
                        results.add(apiSaveData);
                        continue;
                    }
                    String id = (String)dataMap.get(PROP_ID);
                    boolean add = false;
                    String appid = (String)dataMap.get(PROP_APPID);
                    RolePerm role;
                    // With an id this is an update: the app id is taken from the stored role, not
                    // from the request, so a row cannot move a role to another app. Without an id
                    // a new role is built for the app id the request names.
                    if (StringUtils.isNotEmpty(id)) {
                        role = NoCodePermissionServiceHelper.getRolePerm(id);
                        apiSaveData.setType("Update");
                        if (role == null) {
                            throw new RestApiException("unknown role");
                        }
                        appid = role.getAppId();
                    }
                    else {
                        add = true;
                        role = new RolePerm();
                        role.setAppId(appid);
                        role.setSortCode(1);
                    }
    
                    // The manage check runs on the resolved app id, after an update has replaced
                    // it with the stored role's app.
                    NoCodePermHelper.verifyManage(appid);
    
                    String name = (String)dataMap.get(PROP_NAME);
                    if (StringUtils.isNotBlank(name)) {
                        // A name containing "$" is rejected before XSS cleaning; a blank or
                        // missing name skips both steps and is still passed on below.
                        if (name.contains("$")) {
                            throw new RestApiException("角色名称不可包含特殊字符");
                        }
                        name = StringUtil.cleanXSSParam(name);
                    }
                    // The row number is the cleaned display name, taken before setRoleName
                    // combines it with a newly generated id; the query path returns the name
                    // through getRoleName.
                    apiSaveData.setNumber(name);//以角色名称作为编号
                    name = NoCodePermHelper.setRoleName(name, ID.genStringId());
                    role.setName(name);
                    
                    String desc = (String )dataMap.get(PROP_DESC);
                    role.setDescription(desc);
                    // Only new roles get a sort code; updates keep their stored order. Without
                    // "seq" the code is one above the app's highest, e.g. existing codes 1, 3 and
                    // 4 give 5, and an app with no roles gives 0 + 1 = 1. A supplied "seq" must be
                    // an Integer or the cast fails.
                    if (add) {
                        if (!dataMap.containsKey(PROP_SEQ)) {
                            List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
                            int seq = roles.stream().mapToInt(Role::getSortCode).max().orElse(0) + 1;
                            role.setSortCode(seq);
                        }
                        else {
                            int seq = (int)dataMap.get(PROP_SEQ);
                            role.setSortCode(seq);
                        }
                    }
                    // Missing "manage" and missing "useType" fall back to NONE and CUSTOM, so an
                    // update that omits them resets these settings instead of keeping the stored
                    // ones.
                    if (dataMap.containsKey("manage")) {
                        boolean manage = (boolean)dataMap.get("manage");
                        role.setAppManageType(manage ? AppManageTypeEnum.ALL : AppManageTypeEnum.NONE);
                    }
                    else {
                        role.setAppManageType(AppManageTypeEnum.NONE);
                    }
    
                    if (dataMap.containsKey("useType")) {
                        String type = (String)dataMap.get("useType");
                        AppUseTypeEnum e = AppUseTypeEnum.of(type);
                        role.setAppUseType(e);
                    }
                    else {
                        role.setAppUseType(AppUseTypeEnum.CUSTOM);
                    }
    
                    // The permission map is replaced with an empty one, so the permissions in this
                    // request replace all stored ones; a row with neither "formPerm" nor "appPerm"
                    // saves the role with no entity permissions.
                    role.setEntityNumberPermMap(new HashMap<>());
                    
                    // "formPerm" wins when both keys are present. Each form id becomes an
                    // EntityPerm whose number and name are both the form id.
                    if (dataMap.containsKey("formPerm")) {//表单权限
                        Map<String, Map<String, Object>> formPerm = (Map<String, Map<String, Object>>)dataMap.get("formPerm");//单实体
                        Map<String, EntityPerm> map = role.getEntityNumberPermMap();
                        for (Map.Entry<String, Map<String, Object>> entry : formPerm.entrySet()) {
                            String formId = entry.getKey();
                            EntityPerm entityPerm = new EntityPerm(formId, formId);//number,name
                            map.put(formId, entityPerm);
    
                            // Function permissions must be filled before field permissions,
                            // because setFieldPerm only adds field limits to permission items that
                            // setFuncPerm has already created.
                            setFuncPerm(entry.getValue(), entityPerm.getPermItemMap());                        
                            setDataPerm(entry.getValue(), entityPerm);//数据权限：全部、自行、自定义
                            setFieldPerm(entry.getValue(), entityPerm);//字段权限
                        }                    
                    }
                    else if (dataMap.containsKey("appPerm")) {//应用权限
                        // App-level permissions go onto one public entity permission keyed by its
                        // own entity number, not onto per-form entries.
                        Map<String, Object> appPerm = (Map<String, Object>)dataMap.get("appPerm");
                        EntityPerm perm = EntityPerm.createPublicEntityInstance();
                        Map<String, EntityPerm> map = role.getEntityNumberPermMap();
                        map.put(perm.getEntityNumber(), perm);
                        // 功能权限
                        setFuncPerm(appPerm, perm.getPermItemMap());
                        // Forcing "record" to "1" makes setDataPerm give the app permission the
                        // OWN data rule whatever the request said; the caller's map is changed in
                        // place.
                        appPerm.put("record", "1");
                        // 自行
                        setDataPerm(appPerm, perm);
                    }
    
                    // 用户
                    if (dataMap.containsKey("users")) {
                        List<Map<String, Object>> users = (List<Map<String, Object>>)dataMap.get("users");
                        // User ids arrive as strings and are parsed to Long; a non-numeric id
                        // throws NumberFormatException, which the row's catch turns into a row
                        // error. Duplicates collapse in the set. Organizations below follow the
                        // same rule.
                        Set<Long> uids = users.stream().map(u -> (String)u.get(PROP_ID)).map(Long::parseLong).collect(Collectors.toSet());
                        role.setAssignUserIds(uids);
                    }
                    // 部门
                    if (dataMap.containsKey("orgs")) {
                        List<Map<String, Object>> orgs = (List<Map<String, Object>>)dataMap.get("orgs");
                        Set<Long> oids = orgs.stream().map(u -> (String)u.get(PROP_ID)).map(Long::parseLong).collect(Collectors.toSet());
                        role.setAssignOrgIds(oids);
                    }
    
                    // 保存
                    NoCodePermissionServiceHelper.saveRolePerm(role);
                    // The save reports problems through role.getErrors() rather than by throwing,
                    // so the id is recorded first and the row is marked failed when that list has
                    // entries.
                    apiSaveData.setId(role.getId());
                    if (! role.getErrors().isEmpty()) {
                        RestApiSaveRowErrorData row = new RestApiSaveRowErrorData();
                        row.setRowMsg(role.getErrors());
                        apiSaveData.setErrors(Collections.singletonList(row));
                        apiSaveData.setBillStatus(false);
                    }
                    else {
                        apiSaveData.setBillStatus(true);
                    }
                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                    apiSaveData.addError(e);
                    apiSaveData.setBillStatus(false);
                }
                results.add(apiSaveData);
            }
            return results;
        }
        
        /**
         * 功能说明：复制角色
         * 参数说明：@param dataMap
         * 返回说明：
         */
        private static String copyRole(Map<String, Object> dataMap) {
            String id = (String)dataMap.get(PROP_ID);
            if (StringUtils.isEmpty(id)) {
                throw new RestApiException("复制时角色id不可为空");
            }
            Role old = NoCodePermissionServiceHelper.getRole(id);
            if (old == null) {
                throw new RestApiException("unknown role");
            }
            NoCodePermHelper.verifyManage(old.getAppId());
            String name = NoCodePermHelper.getRoleName(old.getName());
            name = name + "-复制";
            name = NoCodePermHelper.setRoleName(name, ID.genStringId());
            
            RolePerm rolePerm = NoCodePermissionServiceHelper.copyRolePerm(id, name);
            if (! rolePerm.getErrors().isEmpty()) {
                throw new RestApiException(String.join(",", rolePerm.getErrors()));
            }
            return rolePerm.getId();
        }

        /**
         * 功能说明：重新排序
         * 参数说明：@param sourceDatas
         * 返回说明：      
         */
        private void reorder(List<Map<String, Object>> sourceDatas) {
            if (sourceDatas.isEmpty()){
                return;
            }
            ArrayList<String> ids = new ArrayList<>();
            for (Map<String, Object> dataMap : sourceDatas) {
                String id = (String)dataMap.get(PROP_ID);
                RolePerm role = NoCodePermissionServiceHelper.getRolePerm(id);
                if (role != null) {
                    NoCodePermHelper.verifyManage(role.getAppId());
                }
                ids.add(id);
            }
            String res = NoCodePermissionServiceHelper.updateRoleSort(ids);
            if(StringUtils.isNotEmpty(res)){
                throw new RestApiException(res);
            }
        }        

        /**
         * 功能说明：设置功能权限
         * 参数说明：@param dataMap
         * 参数说明：@param perm
         * 返回说明：
         */
        private void setFuncPerm(Map<String, Object> dataMap, Map<String, PermItem> perm) {
            if (dataMap.containsKey("funcPermSet")) {
                Collection<String> funcPermSet = (Collection<String>)dataMap.get("funcPermSet");
                funcPermSet.stream().map(FuncPermItemEnum::getByNum).filter(Objects::nonNull).map(FuncPermItemEnum::getId).forEach(p -> {
                    perm.put(p, new PermItem(p));
                    
                });
            }
        }

        /**
         * 功能说明：设置数据权限
         * 参数说明：@param value
         * 参数说明：@param entityPerm
         * 返回说明：      
         */
        private void setDataPerm(Map<String, Object> value, EntityPerm entityPerm) {
            DataRule dataRule = new DataRule();
            String record = (String)value.getOrDefault("record", "0");
            switch (record) {
                case "0":
                    dataRule.setType(DataRuleTypeEnum.ALL);
                    break;
                case "1":
                    dataRule.setType(DataRuleTypeEnum.OWN);
                    dataRule.setNoCodeRule("[{\"fieldName\":\"nocodecreatorfield\",\"compareType\":\"701\",\"value\":[]}]");
                    break;
                case "2":
                    dataRule.setType(DataRuleTypeEnum.CUSTOM);
                    if (value.containsKey("filters")) {
                        List<Map<String, Object>> filters = (List<Map<String, Object>>)value.get("filters");
                        String json = SerializationUtils.toJsonString(filters);
                        dataRule.setNoCodeRule(json);
                    }
                    break;
                default:
                    break;
            }
            
            entityPerm.setDataRule(dataRule);
        }

        /**
         * 功能说明：设置字段权限
         * 参数说明：@param value
         * 参数说明：@param entityPerm
         * 返回说明：      
         */
        private void setFieldPerm(Map<String, Object> value, EntityPerm entityPerm) {
            if (value.containsKey("fieldPermSet")) {
                Map<String, List<String>> fieldPermSet = (Map<String, List<String>>)value.get("fieldPermSet");
                //查看 view
                List<String> view = fieldPermSet.getOrDefault("view", new ArrayList<>());// 非查看:not view
                PermItem viewPerm = entityPerm.getPermItemMap().get(FuncPermItemEnum.view.getId());
                if (viewPerm != null) {
                    view.forEach(e -> viewPerm.getNoPermProperties().add(e));
                }
                // 录入 input
                List<String> input = fieldPermSet.getOrDefault("input", new ArrayList<>());// 非录入:not input
                PermItem inputPerm = entityPerm.getPermItemMap().get(FuncPermItemEnum.input.getId());
                if (inputPerm != null) {
                    input.forEach(e -> inputPerm.getNoPermProperties().add(e));
                }
                // 编辑 edit
                List<String> edit = fieldPermSet.getOrDefault("edit", new ArrayList<>());// 非编辑:not edit
                PermItem editPerm = entityPerm.getPermItemMap().get(FuncPermItemEnum.edit.getId());
                if (editPerm != null) {
                    edit.forEach(e -> editPerm.getNoPermProperties().add(e));
                }
            }
        }
    }

    /**
     * Returns roles with their permissions, users and organizations in the same map shape the save
     * path accepts.
     */
    public static class RoleServiceQueryImpl implements QueryRestApiService {
        @SuppressWarnings("unchecked")
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            log.info("nocode AppServiceQueryImpl execute begin");
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> ret = new ArrayList<>(64);
            // 参数roleId或appid
            List<Role> roles = new ArrayList<>();
            // "roleId" takes priority over the app "id" parameter. An unknown roleId leaves the
            // list empty, so the result has no rows and a total of 0; a found role still has to
            // pass the manage check for its app.
            if (param.getRequest().getHttpQueryString().containsKey("roleId")) {
                String roleId = param.getRequest().getHttpQueryString().get("roleId");
                RolePerm role = NoCodePermissionServiceHelper.getRolePerm(roleId);
                if (role != null) {
                    String appid = role.getAppId();
                    NoCodePermHelper.verifyManage(appid);
                    roles = Collections.singletonList(role);
                }
            }
            else {
                String appid = param.getRequest().getHttpQueryString().get("id");
                NoCodePermHelper.verifyManage(appid);
                roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
            }
            // Ids are gathered across all roles so that users and organizations are each loaded
            // with one "in" query rather than one per role; roles that are not RolePerm add none.
            Set<Long> uids = roles.stream().filter(RolePerm.class::isInstance).map(r -> (RolePerm)r).map(RolePerm::getAssignUserIds).flatMap(Collection::stream)
                .collect(Collectors.toSet());
            Set<Long> oids = roles.stream().filter(RolePerm.class::isInstance).map(r -> (RolePerm)r).map(RolePerm::getAssignOrgIds).flatMap(Collection::stream)
                .collect(Collectors.toSet());
    
            // user
            Map<Long, Pair<String, String>> userInfos = new HashMap<>();
            if (!uids.isEmpty()) {
                QFilter[] filters = new QFilter[] {new QFilter("id", "in", uids)};
                String select = String.join(",", "number", "name");
                // Each cached entry is stored as a pair of name and number, keyed by the record's
                // id, which the loop casts to Long.
                Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_user", select, filters);
                for (Map.Entry<Object, DynamicObject> entry : objectDynamicObjectMap.entrySet()) {
                    String name = entry.getValue().getString(PROP_NAME);
                    String number = entry.getValue().getString(PROP_NUMBER);
                    userInfos.put((Long)entry.getKey(), new Pair<>(name, number));
                }
            }
            // org
            Map<Long, Pair<String, String>> orgInfos = new HashMap<>();
            if (!oids.isEmpty()) {
                QFilter[] filters = new QFilter[] {new QFilter("id", "in", oids)};
                String select = String.join(",", "number", "name");
                Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_org", select, filters);
                for (Map.Entry<Object, DynamicObject> entry : objectDynamicObjectMap.entrySet()) {
                    String name = entry.getValue().getString(PROP_NAME);
                    String number = entry.getValue().getString(PROP_NUMBER);
                    orgInfos.put((Long)entry.getKey(), new Pair<>(name, number));
                }
            }
            // 角色顺序
            roles.sort(Comparator.comparingInt(Role::getSortCode));
            for (Role r : roles) {
                Map<String, Object> role = new LinkedHashMap<>();
                ret.add(role);
                role.put(PROP_ID, r.getId());
                role.put(PROP_NAME, NoCodePermHelper.getRoleName(r.getName()));
                role.put(PROP_DESC, r.getDescription());
                role.put(PROP_APPID, r.getAppId());
                role.put(PROP_SEQ, r.getSortCode());
                role.put("system", r.isSystem());
                // 授权组织、用户及权限
                if (r instanceof RolePerm) {
                    // orgs
                    for (Long orgId : ((RolePerm)r).getAssignOrgIds()) {
                        List<Map<String, Object>> orgs = (List<Map<String, Object>>)role.computeIfAbsent("orgs", s -> new ArrayList<>());
                        HashMap<String, Object> map = new HashMap<>();
                        if (orgInfos.containsKey(orgId)) {
                            orgs.add(map);
                            map.put("id", orgId);
                            map.put("name", orgInfos.get(orgId).getKey());
                            map.put("number", orgInfos.get(orgId).getValue());
                        }
                    }
                    // users
                    for (Long userId : ((RolePerm)r).getAssignUserIds()) {
                        List<Map<String, Object>> users = (List<Map<String, Object>>)role.computeIfAbsent("users", s -> new ArrayList<>());
                        HashMap<String, Object> map = new HashMap<>();
                        if (userInfos.containsKey(userId)) {
                            users.add(map);
                            map.put("id", userId);
                            map.put("name", userInfos.get(userId).getKey());
                            map.put("number", userInfos.get(userId).getValue());
                        }
                    }
                    Map<String, EntityPerm> entityPermMap = ((RolePerm)r).getEntityNumberPermMap();
                    for (Map.Entry<String, EntityPerm> entry : entityPermMap.entrySet()) {
                        // For roles whose use type is OWN, the function numbers of every entity
                        // permission are merged into one "appPerm" list, which mirrors how the
                        // save path stores app permissions on a single public entity.
                        if (r.getAppUseType() == AppUseTypeEnum.OWN) {// 应用权限
                            Map<String, Object> appPerm = (Map<String, Object>)role.computeIfAbsent("appPerm", s -> new HashMap<>());
                            List<String> permIds = (List<String>)appPerm.computeIfAbsent("funcPermSet", s -> new ArrayList<>());
                            entry.getValue().getPermItemMap().keySet().stream().map(FuncPermItemEnum::getById).filter(Objects::nonNull).map(FuncPermItemEnum::getNumber)
                                .forEach(permIds::add);
                        }
                        else {// 表单权限
                            // Other roles get one "formPerm" entry per entity number, holding
                            // function numbers, the data-rule code and the field limits.
                            Map<String, Object> formPerm = (Map<String, Object>)role.computeIfAbsent("formPerm", s -> new HashMap<>());
                            Map<String, Object> funcPerm = (Map<String, Object>)formPerm.computeIfAbsent(entry.getKey(), s -> new HashMap<>());
                            // 功能权限
                            List<String> permIds = (List<String>)funcPerm.computeIfAbsent("funcPermSet", s -> new ArrayList<>());
                            Map<String, PermItem> permItemMap = entry.getValue().getPermItemMap();
                            permItemMap.keySet().stream().map(FuncPermItemEnum::getById).filter(Objects::nonNull).map(FuncPermItemEnum::getNumber).forEach(permIds::add);
                            // 数据权限
                            DataRule dataRule = entry.getValue().getDataRule();
                            // Reverses setDataPerm: ALL, OWN and CUSTOM become "0", "1" and "2",
                            // and CUSTOM also returns its stored rule parsed back into a JSON
                            // array under "filters".
                            switch (dataRule.getType()) {
                                case ALL:
                                    funcPerm.put("record", "0");
                                    break;
                                case OWN:
                                    funcPerm.put("record", "1");
                                    break;
                                case CUSTOM:
                                    funcPerm.put("record", "2");
                                    funcPerm.put("filters", JSONArray.parse(dataRule.getNoCodeRule()));
                                    break;
                                default:
                                    break;
                            }
                            // 字段权限-查看,录入, 编辑
                            Map<String, Object> fieldPermSet = (Map<String, Object>)funcPerm.computeIfAbsent("fieldPermSet", s -> new HashMap<>());
                            // 查看
                            if (permItemMap.containsKey(FuncPermItemEnum.view.getId())) {
                                PermItem item = permItemMap.get(FuncPermItemEnum.view.getId());
                                Set<String> set = (Set<String>)fieldPermSet.computeIfAbsent("view", s -> new HashSet<>());
                                set.addAll(item.getNoPermProperties());
                            }
                            // 录入
                            if (permItemMap.containsKey(FuncPermItemEnum.input.getId())) {
                                PermItem item = permItemMap.get(FuncPermItemEnum.input.getId());
                                Set<String> set = (Set<String>)fieldPermSet.computeIfAbsent("input", s -> new HashSet<>());
                                set.addAll(item.getNoPermProperties());
                            }
                            // 编辑
                            if (permItemMap.containsKey(FuncPermItemEnum.edit.getId())) {
                                PermItem item = permItemMap.get(FuncPermItemEnum.edit.getId());
                                Set<String> set = (Set<String>)fieldPermSet.computeIfAbsent("edit", s -> new HashSet<>());
                                set.addAll(item.getNoPermProperties());
                            }
                        }
                    }
                }
                // "manage" and "useType" are written for every role, including ones that are not
                // RolePerm.
                role.put("manage", r.getAppManageType() == AppManageTypeEnum.ALL);
                role.put("useType", r.getAppUseType().getValue());
            }
            RestApiQueryResult result = new RestApiQueryResult();
            result.setRows(ret);
            // The total is the number of roles returned; no paging is applied.
            result.setTotalCount(roles.size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            log.info("nocode AppServiceQueryImpl execute end");
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }
    }

    /**
     * 角色-删除
     */
    public static class RoleDeleteServiceImpl implements DeleteRestApiService {
    
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            long start = System.currentTimeMillis();
            //获取入参，验证用户权限，如果有权限的话删除角色，返回删除结果
            Map<String, Object> data = (Map<String, Object>)param.getRequest().getData();
            List<Map<String, Object>> list = (List<Map<String, Object>>)data.get("data");
            String id = (String)list.get(0).get("id");
            RolePerm role = NoCodePermissionServiceHelper.getRolePerm(id);
            if (role == null) {
                throw new RestApiException("unknown role");
            }
            String appid = role.getAppId();
            NoCodePermHelper.verifyManage(appid);
            if (role.isSystem()) {
                throw new RestApiException("系统预置角色不可删除");
            }
            // deleteRole reports failures through role.getErrors() rather than by throwing, so the
            // counts below come from that list: one failure gives a success count of 0 and a fail
            // count of 1, and the item carries the error list but no id.
            NoCodePermissionServiceHelper.deleteRole(role);
            RestApiDeleteResult ret = new RestApiDeleteResult();
            RestBaseFilterItemData item = new RestBaseFilterItemData();
            if(! role.getErrors().isEmpty()) {
                item.setBillStatus(false);
                item.setErrors(new ArrayList<>(role.getErrors()));
                ret.setSuccessCount(0L);
                ret.setFailCount(1L);
            }
            else {
                item.setId(id);
                item.setBillStatus(true);
                ret.setSuccessCount(1L);
                ret.setFailCount(0L);
            }
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(1);
            resultsData.add(item);
            long end = System.currentTimeMillis();
            ret.setTotalCount(1L);
            ret.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(ret);
            // With a single item, overall success is exactly that item's billStatus.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);
        }
    }
}
