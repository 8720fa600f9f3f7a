/*
 * Answers permission queries under "/perm". The URL tail selects function-permission items for a
 * form, management permission for an app, or the list of forms in an app. Function permissions are
 * collected in one map. That map passes in order through template-app defaults, share grants, the
 * per-record data-permission check and workflow-node overrides, so each later step can overwrite
 * values set earlier. Results go back as query results. Forms returns many rows; the other two
 * return one row holding the whole map.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessModel;

/**
 * @description: 权限查询
 */
public class PermissionQueryImpl implements QueryRestApiService {


    /**
     * "/perm" must end the path or be followed by "/", so ".../perm/func" matches while
     * ".../permission" does not.
     */
    private static final String REGEX = "/perm(/.*)?$";
    private static final Pattern PATTERN = Pattern.compile(REGEX);


    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }


    /**
     * Splits on "/perm" and drops the first "/" of the tail. ".../perm/func" gives "/func" and
     * then "func". ".../perm" gives one piece and returns "". ".../perm/a/b" returns "a/b", which
     * execute rejects.
     */
    private String getRouter(RestApiQueryParam param) {
        String url = param.getRequest().getUrl();
        //即将匹配的字符后面的子串
        String[] split = url.split("/perm");
        if (split.length < 2) {
            return "";
        }
        String ret = split[1];
        if (ret.contains("/")) {
            return ret.substring(ret.indexOf('/') + 1);
        }
        return ret;
    }


    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        String router = getRouter(param);
        // A bare "/perm" is handled the same as "/perm/func".
        switch (router) {
            case "func":
            case "":
                return getFuncPermItems(param);
            case "manage":
                return getManagePerm(param);
            case "forms":
                return getForms(param);
            default:
                throw new RestApiException("unknown request");
        }
    }

    /**
     * Menu forms come first, skipping entries without a form id and the "bas_appstarted" form
     * number. Forms from the app's applied permissions follow, named from their entity metadata.
     * No de-duplication is done between the two sources. Page number and size are echoed from the
     * request, but every row is returned.
     */
    private RestApiServiceData<RestApiQueryResult> getForms(RestApiQueryParam param) {
        long startTime = System.currentTimeMillis();
        String appid = param.getRequest().getHttpQueryString().get("appid");
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appid);
        List<AppMenuElement> appMenus = appMetadata.getAppMenus();
        List<Map<String, Object>> rows = appMenus.stream()
                .filter(menu -> !"bas_appstarted".equalsIgnoreCase(menu.getFormNumber()))
                .filter(menu -> StringUtils.isNotEmpty(menu.getFormId()))
                .map(menu -> Maps.of("formId", menu.getFormId(), "name", menu.getName().toString()))
                .collect(Collectors.toList());

        Map<String, Set<String>> appliedAppPerm = NoCodePermissionServiceHelper.getAppliedAppPerm(Collections.singletonList(appid));
        Set<String> formids = appliedAppPerm.getOrDefault(appid, Collections.emptySet());
        for (String formid : formids) {
            String name = getFormName(formid);
            rows.add(Maps.of("formId", formid, "name", name));
        }

        RestApiQueryResult result = new RestApiQueryResult();
        long endTime = System.currentTimeMillis();
        result.setRows(rows);
        result.setPageNo(param.getPage_no());
        result.setPageSize(param.getPage_size());
        result.setTotalCount(rows.size());
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.ofTrue(response, startTime, endTime);
    }

    private String getFormName(String formId) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        return dt.getDisplayName().getLocaleValue();
    }

    /**
     * formid and appid are required; pkid is optional and must parse as a long when present.
     */
    private RestApiServiceData<RestApiQueryResult> getFuncPermItems(RestApiQueryParam param) {
        long startTime = System.currentTimeMillis();
        String formId = param.getRequest().getHttpQueryString().get("formid");
        String appId = param.getRequest().getHttpQueryString().get("appid");
        String pkid = param.getRequest().getHttpQueryString().get("pkid");

        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(appId)) {
            throw new RestApiException("应用id或表单id不能为空");
        }
        HashMap<String, Object> ret = new HashMap<>();

        // Worked out before the branches because it is used twice: to add share grants and to skip
        // the per-record data check for shared access.
        boolean share = NoCodePermHelper.isShare(appId, formId, param.getShareId());

        // Template apps get every function item set to true, and the stored function permissions
        // are not consulted.
        if (NoCodeTemplateUtil.queryTemplateAppIds().contains(appId)) {
            for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
                ret.put(item.getNumber(), true);
            }
        } else {
            NoCodePermHelper.queryFuncPermItems(formId, appId, ret);
            if (share) {
                if (NoCodePermHelper.isViewShare(param.getShareId())) {
                    ret.put(FuncPermItemEnum.view.getNumber(), true);
                }
                if (NoCodePermHelper.isAddShare(param.getShareId())) {
                    ret.put(FuncPermItemEnum.input.getNumber(), true);
                }
            }

        }
        // A failed data-permission check on the given record sets every item to false, overriding
        // all earlier grants.
        if (StringUtils.isNotEmpty(pkid) && !share) {
            boolean check = NoCodePermHelper.checkDataPermInNoCode(appId, formId, Long.parseLong(pkid));
            if (!check) {
                for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
                    ret.put(item.getNumber(), false);
                }
            }
        }


        // 工作流节点权限
        passWf(param, ret);
        long endTime = System.currentTimeMillis();
        return RestApiServiceData.ofTrue(getQueryResponse(ret), startTime, endTime);
    }

    /**
     * Acts only when both userTaskActivityId and procInstId are present. The current user id, as a
     * string, is compared with each person on the node's input user; a match sets every item to
     * true.
     */
    private void passWf(RestApiQueryParam param, HashMap<String, Object> ret) {
        String userTaskActivityId = param.getRequest().getHttpQueryString().get("userTaskActivityId");
        String procInstId = param.getRequest().getHttpQueryString().get("procInstId");
        String formId = param.getRequest().getHttpQueryString().get("formid");
        if (StringUtils.isNotEmpty(userTaskActivityId) && StringUtils.isNotEmpty(procInstId)) {
            NoCodeWfNodeUserInput node = getUserTaskActivityNode(userTaskActivityId, procInstId, formId);
            if (node != null) {
                long uid = RequestContext.get().getCurrUserId();
                String user = String.valueOf(uid);
                for (String person : node.getInputUser().getPerson()) {
                    if (person.equals(user)) {
                        for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
                            ret.put(item.getNumber(), true);
                        }
                    }
                }
            }

        }
    }

    private RestApiServiceData<RestApiQueryResult> getManagePerm(RestApiQueryParam param) {
        long startTime = System.currentTimeMillis();
        String appId = param.getRequest().getHttpQueryString().get("appid");
        if (StringUtils.isEmpty(appId)) {
            throw new RestApiException("应用id不能为空");
        }
        HashMap<String, Object> ret = new HashMap<>();

        // Template apps report "manage" false and "use" true, and the stored management permission
        // is not queried.
        if (NoCodeTemplateUtil.queryTemplateAppIds().contains(appId)) {
            ret.put("manage", false);
            ret.put("use", true);
        } else {
            NoCodePermHelper.queryManagePerm(appId, ret);
        }

        long endTime = System.currentTimeMillis();
        return RestApiServiceData.ofTrue(getQueryResponse(ret), startTime, endTime);
    }

    /**
     * Wraps the whole map as the only row of the result; no total count or paging is set.
     */
    private RestApiResponse<RestApiQueryResult> getQueryResponse(Map<String, Object> resultMap) {
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        RestApiQueryResult result = new RestApiQueryResult();
        response.setData(result);
        result.setRows(Lists.newArrayList(resultMap));
        return response;
    }

    private NoCodeWfNodeUserInput getUserTaskActivityNode(String userTaskActivityId, String procInstId, String formId) {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(procInstId)) {
            throw new KDBizException("need procInstId param");
        }
        // A non-numeric procInstId throws NumberFormatException here.
        long lProcInstId = Long.parseLong(procInstId);
        ProcessModel procModel = new ProcessModel();
        ProcessDefinitionInfo procDefInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoByProcInstId(lProcInstId);
        String entityId = procDefInfo.getEntityId();
        // The process's entity id is compared with the requested form ignoring case. A mismatch
        // returns null, so passWf grants nothing.
        if (!formId.equalsIgnoreCase(entityId)) {
            // 流程不属于所查的表单，其节点不放行该表单
            return null;
        }
        procModel.setEntityId(entityId);
        String appIdByFormId = MetadataDao.getAppIdByFormId(entityId);
        procModel.setAppId(appIdByFormId);
        procModel.setData(procDefInfo.getData());
        // The process definition data must be non-blank JSON. It is deserialized into workflow
        // metadata whose nodes are searched below.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(procModel.getData())) {
            throw new KDBizException("获取流程定义模型失败：" + procDefInfo.getId());
        }
        Map<String, Object> loadModel = SerializationUtils.fromJsonString(procModel.getData(), Map.class);
        NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(loadModel, null);
        // Returns the first user-input node whose id equals userTaskActivityId ignoring case, or
        // null when none does.
        return noCodeWfMetaData.getNodes().stream()
                .filter(NoCodeWfNodeUserInput.class::isInstance)
                .map(NoCodeWfNodeUserInput.class::cast)
                .filter(u -> u.getId().equalsIgnoreCase(userTaskActivityId))
                .findFirst()
                .orElse(null);
    }

}
