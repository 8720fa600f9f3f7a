/*
 * Serves the REST save, query and delete requests for no-code apps, picking one of three nested
 * services by the runtime type of the request parameter. The save service first validates every
 * entry, then splits entries into inserts, updates and save-as-template copies. New apps are built
 * either from scratch or by cloning a source app: app row, forms, roles, table data, menus, unit
 * links, rules and workflows. The clone steps span several transactions, so each failure after the
 * app row exists is undone by deleting the cloned app. The query service returns a paged app list,
 * the usual apps, or an app-to-form tree filtered by the user's view or input rights. The delete
 * service turns the request filter into app ids and checks manage rights per app, then deletes
 * each one, first looking for dependent tests, pages and scripts unless forced. The only state
 * shared between calls is the static thread pool used for parallel form copies.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.DBVersion;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.design.NoCodeDesignerData;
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
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.constant.AppFilterEnum;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.restapi.service.sys.helper.MenuServiceHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessTemplate;

import org.springframework.util.StopWatch;

/**
 * Outer holder for the shared property keys and limits; the three nested services are static, so
 * they can be created on their own without an instance of this class.
 */
public class SysAppServiceImpl {

    /**
     * 应用相关操作
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        // A new service object is made for every request, so no per-request state is carried
        // between calls. Any other parameter type falls through to the exception below.
        if (param instanceof RestApiSaveParam) {
            AppServiceSaveImpl appServiceSave = new AppServiceSaveImpl();
            return (RestApiServiceData<R>) appServiceSave.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            AppServiceQueryImpl appServiceQuery = new AppServiceQueryImpl();
            return (RestApiServiceData<R>) appServiceQuery.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            AppDeleteServiceImpl appServiceDelete = new AppDeleteServiceImpl();
            return (RestApiServiceData<R>) appServiceDelete.execute((RestApiDeleteParam) param);
        }
        // Reached only when the parameter is none of the three supported types; nothing has been
        // read or written at this point.
        throw new RestApiException("请求不支持");
    }

    private static final Log log = LogFactory.getLog(SysAppServiceImpl.class);
    private static final String PROP_ID = "id";
    /**
     * When this key is present and true in an entry, the entry is treated as a save-as-template
     * request whatever its id holds, both in validation and in classification.
     */
    private static final String FLAG_SAVEASTEMPLATE = "saveAsTemplate";
    private static final String PROP_BIZAPPID = "bizappid";
    private static final String TEMPLATE_CONFIG = "templateConfig";
    private static final String PROP_APPID = "appid";
    private static final String PROP_LABEL = "label";
    private static final String PROP_VALUE = "value";
    private static final String ENTITY_META = "entitymeta";
    private static final String FORM_META = "formmeta";
    private static final String ITEMS = "Items";
    private static final String TABLE_NAME = "TableName";
    private static final String TYPE = "_Type_";
    private static final String BILL_ENTITY_ID_EX = "BillEntityIdEx";
    private static final String BILL_ENTITY_ID = "BillEntityId";
    private static final String PROPS_DISPLAY = "PropsDisplay";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_NAME = "name";
    private static final String PROP_ICON = "icon";
    private static final String PROP_TEMPLATEID = "templateId";
    private static final String PROP_COPYDATA = "copyData";
    private static final String PROP_DESCRIPTION = "description";
    private static final String PROP_IMAGE = "image";
    private static final String PROP_DBROUTE = "dbroute";
    private static final String PROP_VERSION = "version";
    private static final String PROP_BIZCLOUD = "bizcloud";
    private static final String PROP_USERTYPE = "usertype";
    private static final String PROP_DEPLOYSTATUS = "deploystatus";
    private static final String PROP_MAINFORMTYPE = "mainformtype";
    private static final String PROP_ISV = "isv";
    private static final String PROP_CREATER = "creater";
    /**
     * Column names of the bos_devportal_shortcut rows used to store one user's collected apps.
     */
    private static final String SHORTCUT_USER = "user";
    private static final String SHORTCUT_BIZAPP = "bizapp";
    private static final String SHORTCUT_BIZPAGE = "bizpage";
    private static final String SHORTCUT_COLLECT = "collect";

    private static final String APP_FILTER = "app_filter";
    private static final String BIZAPP = "bizapp";
    private static final String FORM = "form";
    private static final String BIZUNIT = "bizunit";
    private static final String KEY_SUCCESS = "success";
    private static final String BOS_DEVP_METADATAUNIT = "bos_devp_metadataunit";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String BOS_NOCODE_SERVICE = "bos-nocode-service";
    // 应用名称长度
    private static final int APP_NAME_MAX_LENGTH = 50;
    // 图标的长度
    public static final int IMAGE_MAX_LENGTH = 500;

    /**
     * Saves apps: validation and classification run over the whole request first, and only then
     * are inserts, updates and template copies executed, each producing one result row per entry.
     */
    public static class AppServiceSaveImpl implements SaveRestApiService {

        /**
         * Static, so every save service instance submits its form-copy tasks to this same pool;
         * cloneForms runs one task per form on it.
         */
        protected static ExecutorService pool = ThreadPools.newCachedExecutorService("NoCode-MetaData-Copy-Thread", 3, 6);

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            // Validation happens before any write, so one bad entry rejects the whole request by
            // exception and nothing is saved. After that, a failure in one entry is reported on
            // its own result row and the other entries still run.
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> insertList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            List<Map<String, Object>> templateList = new ArrayList<>(); // 模板应用
            // 数据校验
            checkParam(param);
            // 按 新增、更新、模板 进行分类
            classifyByKey(param, insertList, updateList, templateList);

            // 批量新增
            List<RestApiSaveItemData> insertIds = batchInsert(insertList);
            // 批量更新
            List<RestApiSaveItemData> updateIds = batchUpdate(updateList);
            // 应用模板
            List<RestApiSaveItemData> templates = addTemplates(templateList);
            // batchInsert returns the immutable Collections.emptyList() when there were no
            // inserts, and addAll on it would throw, so a fresh ArrayList is made in that case;
            // otherwise the list from executeSave is mutable and is extended in place.
            if (insertIds.isEmpty()) {
                insertIds = new ArrayList<>(templates);
            } else {
                insertIds.addAll(templates);
            }
            // Rows from save-as-template copies are reported with the inserts, since each of them
            // created a new app.
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(insertIds, updateIds);
            long modelTimeCost = System.currentTimeMillis() - startTime;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);
            // The request counts as successful only when every result row has billStatus true; for
            // an empty stream allMatch yields true, so a request with no rows reports success.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            } else {
                // On partial failure the response still carries every row, so the caller can see
                // which entries failed and why.
                return RestApiServiceData
                    .ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "操作失败", response, modelTimeCost);
            }
        }

        /**
         * Validates request entries. Collect, status, template and save-as-template entries skip
         * the name and image checks; every entry is checked.
         */
        private void checkParam(RestApiSaveParam param) {
            // The checks throw on the first invalid entry, so nothing later in the list is
            // validated or saved once one fails.
            for (Map<String, Object> dataMap : param.getDataList()) {
                // Entries that only toggle a collection or only change deploy status carry exactly
                // two keys, id and the action key, and skip the name and image checks. For example
                // {id, collect} skips, while {id, collect, name} has three keys and falls through
                // to the full checks. Entries with a templateId also skip, as their name and icon
                // may come from the template.
                if (dataMap.size() == 2 && dataMap.containsKey(PROP_ID) && dataMap.containsKey(SHORTCUT_COLLECT)) {
                    continue;
                } else if (dataMap.size() == 2 && dataMap.containsKey(PROP_ID) && dataMap.containsKey(PROP_DEPLOYSTATUS)) {
                    continue;
                } else if (dataMap.containsKey(PROP_TEMPLATEID)) {
                    // 通过模板创建应用
                    continue;
                } else if (dataMap.containsKey(FLAG_SAVEASTEMPLATE) && (Boolean)dataMap.get(
                    FLAG_SAVEASTEMPLATE)) {
                    // 另存为模板
                    Map<String, Object> config = (Map<String, Object>)dataMap.get(TEMPLATE_CONFIG);
                    // Save-as-template entries are validated on the nested templateConfig map, not
                    // on the entry's own name.
                    String name = (String)config.get("name");
                    String desc = (String)config.get("desc");
                    if (StringUtils.isBlank(name)) {
                        throw new RestApiException("模板名称不能为空");
                    }
                    // The template name uses the same 50-character limit as app names: 50
                    // characters pass, 51 are rejected.
                    if (name.length() > APP_NAME_MAX_LENGTH) {
                        throw new RestApiException(String.format("模板名称不能超过%s个字符", APP_NAME_MAX_LENGTH));
                    }
                    if (StringUtils.isNotEmpty(desc) && desc.length() > IMAGE_MAX_LENGTH) {
                        throw new RestApiException(String.format("模板描述不能超过%s个字符", IMAGE_MAX_LENGTH));
                    }
                    continue;
                }
                // Every other entry, including updates that carry an id, must hold a non-blank
                // name and image, so an update request has to resend both even when they do not
                // change.
                String name = (String)dataMap.get(PROP_NAME);
                String image = (String)dataMap.get(PROP_IMAGE);
                String description = (String)dataMap.get(PROP_DESCRIPTION);
                // Blank covers null, empty and whitespace-only names.
                if (StringUtils.isBlank(name)) {
                    throw new RestApiException("应用名称不能为空");
                } else if (name.length() > APP_NAME_MAX_LENGTH) {
                    throw new RestApiException(String.format("应用名称不能超过%s个字符", APP_NAME_MAX_LENGTH));
                }
                // The image string is limited to IMAGE_MAX_LENGTH characters, checked only after
                // it is known to be non-blank.
                if (StringUtils.isBlank(image)) {
                    throw new RestApiException("应用图标不能为空");
                }
                if (image.length() > IMAGE_MAX_LENGTH) {
                    throw new RestApiException(String.format("应用图标不能超过%s个字符", IMAGE_MAX_LENGTH));
                }
                if (StringUtils.isNotEmpty(description) && description.length() > IMAGE_MAX_LENGTH) {
                    throw new RestApiException(String.format("应用描述不能超过%s个字符", IMAGE_MAX_LENGTH));
                }
            }
        }

        // 判断是创建、更新还是拷贝
        protected void classifyByKey(RestApiSaveParam param, List<Map<String, Object>> insertList, List<Map<String, Object>> updateList,
            List<Map<String, Object>> templateList) {
            // Entries are classified in request order, and within each target list that order is
            // kept, so result rows follow it too.
            for (Map<String, Object> dataMap : param.getDataList()) {
                String id = (String)dataMap.get(PROP_ID);
                // The save-as-template flag is checked before the id, because a template copy
                // always names its source app by id and would otherwise be classed as an update.
                if (dataMap.containsKey(FLAG_SAVEASTEMPLATE) && (Boolean)dataMap.get(FLAG_SAVEASTEMPLATE)) {
                    templateList.add(dataMap);
                } else if (StringUtils.isBlank(id)) {
                    // A blank id means a new app; this includes entries with a templateId, which
                    // executeSave turns into a clone of the template's app.
                    insertList.add(dataMap);
                } else {
                    dataMap.put(PROP_ID, id);
                    updateList.add(dataMap);
                }
            }
        }

        /**
         * An empty or null list short-circuits to Collections.emptyList(), which execute later
         * replaces with a mutable list when template rows must be appended.
         */
        private List<RestApiSaveItemData> batchInsert(List<Map<String, Object>> insertList) {
            if (CollectionUtils.isEmpty(insertList)) {
                return Collections.emptyList();
            }
            return executeSave(insertList, true);
        }

        private List<RestApiSaveItemData> batchUpdate(List<Map<String, Object>> updateList) {
            if (CollectionUtils.isEmpty(updateList)) {
                return Collections.emptyList();
            }
            return executeSave(updateList, false);
        }

        // 执行创建和更新操作
        protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas, boolean isInsert) {
            // Produces exactly one result row per source entry, in the same order: the collect and
            // missing-template paths add their row and continue, every other path adds it after
            // the try block.
            List<RestApiSaveItemData> results = new ArrayList<>(sourceDatas.size());
            int len = sourceDatas.size();
            for (int i = 0; i < len; i++) {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                Map<String, Object> dataMap = sourceDatas.get(i);
                // A collect toggle is recognised by the same two-key shape as in checkParam, so an
                // entry with any other key is saved as a normal update instead.
                if (dataMap.containsKey(SHORTCUT_COLLECT) && dataMap.containsKey(PROP_ID) && dataMap.size() == 2) {
                    // 收藏/取消收藏
                    NoCodePermHelper.verifyUsePerm((String)dataMap.get(PROP_ID));
                    // These calls sit outside the try block, so an exception from the permission
                    // check or the shortcut update leaves this method and the whole request,
                    // rather than becoming a row error.
                    updateMyCollect(dataMap);
                    apiSaveData.setId((String)dataMap.get(PROP_ID));
                    apiSaveData.setNumber((String)dataMap.get(PROP_ID));
                    apiSaveData.setBillStatus(true);
                    results.add(apiSaveData);
                    continue;
                }

                // Declared outside the try so the catch block can delete an app that was already
                // created when a later step fails.
                DynamicObject app = null;
                try {
                    String name = (String)dataMap.get(PROP_NAME);
                    String templateid = (String)dataMap.get(PROP_TEMPLATEID);
                    if (isInsert) {
                        if (StringUtils.isNotEmpty(templateid)) {// 通过模板来创建
                            // 从模板创建应用
                            DynamicObject template =
                                BusinessDataServiceHelper.loadSingle(templateid, "bos_nocode_templateconfig");
                            // A missing template config becomes a row error with no exception;
                            // billStatus is not set to true on this path, and no app is created.
                            if (template == null) {
                                RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                                HashSet<String> msg = new HashSet<>(1);
                                msg.add(
                                    ResManager.loadKDString("读取应用模板id失败:%s", "SysAppServiceImpl_5", BOS_NOCODE_SERVICE,
                                        new Object[] {templateid}));
                                restApiSaveRowErrorData.setRowMsg(msg);
                                apiSaveData.getErrors().add(restApiSaveRowErrorData);
                                results.add(apiSaveData);
                                // 模板应用不存在, 直接跳过
                                continue;
                            }
                            // The template row names the app to clone and its icon; the icon is
                            // used only when the request has no icon of its own.
                            String appid = template.getString(PROP_APPID);
                            String icon = template.getString(PROP_ICON);
                            // copyData defaults to false, so table data is copied only when the
                            // request asks for it.
                            boolean copyData = (boolean)dataMap.getOrDefault(PROP_COPYDATA, false);
                            CloneResult result = cloneAnApp(appid, dataMap, copyData, icon);
                            // The new app's row as the clone saved it: its own creater and createdate.
                            app = BusinessDataServiceHelper.loadSingle(result.clone.getString(PROP_ID), "bos_devportal_bizapp");
                            Map<String, String> refMap = result.refMap;

                            // 工作流相关处理
                            List<ProcessTemplate> templates_workflow =
                                NoCodeWorkflowServiceHelper.getProcessTemplatesByAppId(appid);// 模板应用里的工作流
                            // The template app's workflows are recreated for the new app; refMap
                            // maps old form ids to new ones and roleMap maps old role ids to new
                            // ones, so the new processes point at the copied forms and roles.
                            if (!templates_workflow.isEmpty()) {

                                List<Long> ids =
                                    templates_workflow.stream().map(ProcessTemplate::getId).collect(Collectors.toList());

                                Map<Long, Long> res =
                                    NoCodeWorkflowServiceHelper.createProcessesByTemplates(app.getString("id"), ids,
                                        refMap, result.roleMap);
                                // Each new process is published on its own; a failed publish is
                                // only logged, so the row can still succeed with an unpublished
                                // workflow.
                                res.values().forEach(id -> {
                                    try {
                                        // 发布工作流
                                        NoCodeWorkflowServiceHelper.publishProcess(id,
                                            Maps.of("ignoreValidateInfo", true));
                                    } catch (Exception e) {
                                        log.error(e);
                                    }
                                });
                            }
                            // The template's use count is raised only after the clone and workflow
                            // steps have returned.
                            NoCodeTemplateUtil.addUseTimes(templateid);
                        } else {
                            // A new app starts with fixed values for version, route, cloud, user
                            // type, deploy status and main form type; a deploystatus in the
                            // request overrides the default further down.
                            app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
                            String version = DBVersion.getVer();
                            app.set(PROP_VERSION, version);
                            app.set(PROP_DBROUTE, "secd");
                            DynamicObject noCodeCloud = RestApiServiceLocalCache.getNoCodeCloudObj();
                            app.set(PROP_BIZCLOUD, noCodeCloud);
                            app.set(PROP_USERTYPE, 1);
                            app.set(PROP_DEPLOYSTATUS, 2);
                            app.set(PROP_MAINFORMTYPE, 0);
                            // The ISV id comes from the current ISV info.
                            app.set(PROP_ISV, ISVService.getISVInfo().getId());

                            // genAppNumber ignores the name and returns a generated id, and the
                            // same string is used as both the app number and its primary key.
                            String number = genAppNumber(name);
                            app.set(PROP_NUMBER, number);
                            // 指定应用id为生成的number字符串
                            app.set(PROP_ID, number);
                        }
                    } else {
                        // Updates need manage permission on the app; the existing row is then
                        // loaded so only the fields present in the request are changed.
                        NoCodePermHelper.verifyManage((String)dataMap.get(PROP_ID));
                        app = BusinessDataServiceHelper.loadSingle(dataMap.get("id"), "bos_devportal_bizapp");
                    }

                    // The name is cleaned by cleanXSSParam and then cut to fit: a cleaned value
                    // longer than 50 characters keeps its first 47 and gets "..." appended, e.g.
                    // 60 characters become 47 + 3 = 50. Template-based entries skip checkParam, so
                    // this is their only length control.
                    if (StringUtils.isNotBlank(name)) {
                        String propName = StringUtil.cleanXSSParam(name);
                        app.set(PROP_NAME, new LocaleString(
                            propName.length() > APP_NAME_MAX_LENGTH ? propName.substring(0, APP_NAME_MAX_LENGTH - 3) + "..."
                                : propName));
                    }

                    String description = (String)dataMap.get(PROP_DESCRIPTION);
                    if (StringUtils.isNotBlank(description)) {
                        String propDesc = StringUtil.cleanXSSParam(description);
                        // Descriptions follow the same rule with the 500 limit: more than 500
                        // characters become the first 497 plus "...", giving exactly 500.
                        app.set(PROP_DESCRIPTION, new LocaleString(
                            propDesc.length() > IMAGE_MAX_LENGTH ? propDesc.substring(0, IMAGE_MAX_LENGTH - 3) + "..."
                                : propDesc));
                    }

                    // Like the other optional fields, the image is only written when non-blank, so
                    // an update without it keeps the stored value.
                    String imageUrl = (String)dataMap.get(PROP_IMAGE);
                    if (StringUtils.isNotBlank(imageUrl)) {
                        app.set(PROP_IMAGE, imageUrl);
                    }

                    // A request value replaces the default deploy status set for new apps and the
                    // stored one for updates.
                    String deployStatus = (String)dataMap.get(PROP_DEPLOYSTATUS);
                    if (StringUtils.isNotBlank(deployStatus)) {
                        app.set(PROP_DEPLOYSTATUS, deployStatus);
                    }

                    // The random UUID names this watch so its timings, logged after the role step,
                    // can be told apart between concurrent saves.
                    StopWatch stopWatch = new StopWatch(UUID.randomUUID().toString());

                    stopWatch.start("saveMetaOfApp");
                    // An app from a template was created with its menus and roles by the clone, so it
                    // is saved as an update and gets no second admin role.
                    boolean isNewApp = isInsert && StringUtils.isEmpty(templateid);
                    // saveMetaOfApp returns null on success or the save message on failure; it
                    // does not throw for a rejected save.
                    String sError = saveMetaOfApp(app, isNewApp);
                    stopWatch.stop();

                    // A save error is recorded on the row, but processing continues. A new app
                    // (not one from a template) still gets its admin role, and billStatus is not
                    // set to true.
                    if (StringUtils.isNotBlank(sError)) {
                        RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                        HashSet<String> msg = new HashSet<>(1);
                        msg.add(sError);
                        restApiSaveRowErrorData.setRowMsg(msg);
                        apiSaveData.getErrors().add(restApiSaveRowErrorData);
                    }

                    // 权限
                    if (isNewApp) {
                        stopWatch.start("NoCodePermHelper.genAdminRole");
                        // Gives the newly created app its admin role, keyed by the app id that
                        // equals the generated number.
                        NoCodePermHelper.genAdminRole(app.getString(PROP_ID));
                        stopWatch.stop();
                    }
                    log.info("saveAppTaskCost: {}", stopWatch.prettyPrint());

                    apiSaveData.setId(app.getString("id"));
                    apiSaveData.setNumber(app.getString("number"));
                    // billStatus becomes true only when no row error was recorded, such as a
                    // failed metadata save.
                    if (apiSaveData.getErrors().isEmpty()) {
                        apiSaveData.setBillStatus(true);
                    }
                } catch (Exception e) {
                    // 清理已创建的应用
                    if (isInsert && app != null) {
                        // Only inserts are cleaned up. For a fresh app, app is set as soon as the
                        // object is created, so deleteApp can run even if the save never happened.
                        // For a template-based app, app stays null until cloneAnApp returns, and
                        // cloneAnApp deletes its own partial clone. A failing delete is only
                        // logged, so the original error is still reported.
                        try {
                            AppServiceHelper.deleteApp(app.getString("id"));
                        } catch (Exception ex) {
                            log.error(ex.getMessage(), ex);
                        }
                    }
                    log.error(e.getMessage(), e);
                    // The exception becomes a row error and the row is marked failed; processing
                    // goes on with the next entry.
                    apiSaveData.addError(e);
                    apiSaveData.setBillStatus(false);
                }
                results.add(apiSaveData);
            }
            return results;
        }

        /**
         * Collecting adds one app-level shortcut row for the current user; uncollecting deletes
         * that user's shortcut rows for the app.
         */
        private void updateMyCollect(Map<String, Object> dataMap) {
            String id = (String)dataMap.get(PROP_ID);
            boolean isCollect = (boolean)dataMap.get(SHORTCUT_COLLECT);
            long userId = RequestContext.get().getCurrUserId();
            // The collect value is unboxed as a boolean, so it must be a Boolean in the request
            // map.
            if (isCollect) {
                // 判断是否存在此收藏
                QFilter q1 = new QFilter(SHORTCUT_BIZAPP, "=", id);
                QFilter q2 = new QFilter(SHORTCUT_USER, "=", userId);
                // A single space in the page column marks an app-level shortcut; the existence
                // check uses the same value, so collecting twice does not add a second row.
                QFilter q3 = new QFilter(SHORTCUT_BIZPAGE, "=", " ");
                QFilter[] filters = new QFilter[] {q1, q2, q3};
                boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, filters);
                if (exists) {
                    return;
                }
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
                DynamicObject dynamicObject = ORM.create().newDynamicObject(dataEntityType);
                dynamicObject.set(SHORTCUT_USER, userId);
                dynamicObject.set(SHORTCUT_BIZAPP, id);
                dynamicObject.set(SHORTCUT_BIZPAGE, " ");// 空格
                SaveServiceHelper.save(dataEntityType, new Object[] {dynamicObject});
            } else {
                // 取消收藏
                QFilter userFilter = new QFilter(SHORTCUT_USER, "=", userId);
                // The removal filter has no page condition, so every shortcut row of this user for
                // this app is deleted, including any page-level ones.
                QFilter bizPageFilter = new QFilter(SHORTCUT_BIZAPP, "=", id);
                DeleteServiceHelper.delete(BOS_DEVPORTAL_SHORTCUT, userFilter.and(bizPageFilter).toArray());
            }
        }

        // 保存应用的元数据
        protected String saveMetaOfApp(DynamicObject appObject, boolean isInsert) {
            // New apps are first turned into AppMetadata by FormMetaUtil.createNewAppMeta and
            // saved as metadata; existing apps are saved from the row object.
            Map<String, Object> resultMap = null;
            if (isInsert) {
                AppMetadata appMetadata = FormMetaUtil.createNewAppMeta(appObject);
                resultMap = AppMetaServiceHelper.save(appMetadata);
            } else {
                resultMap = AppMetaServiceHelper.save(appObject);
            }
            // An empty result map counts as success; otherwise the success flag is parsed from its
            // string form and, when false, the message is returned for the caller to record.
            if (resultMap.size() > 0 && !Boolean.parseBoolean(resultMap.get(KEY_SUCCESS).toString())) {
                return resultMap.get("message").toString();
            }
            return null;
        }

        // 生成应用number
        protected String genAppNumber(String appName) {
            // The app name is not used; the value comes only from FormMetaUtil.genIdUrlFriendly,
            // and subclasses may override this to generate numbers differently.
            return FormMetaUtil.genIdUrlFriendly();
        }

        /**
         * Each entry names an existing app by id; that app is cloned into a new app that backs the
         * template, its workflows are saved as templates of the clone, and the template config is
         * recorded. Failures are per row.
         */
        private List<RestApiSaveItemData> addTemplates(List<Map<String, Object>> templateList) {
            if (CollectionUtils.isEmpty(templateList)) {
                return Collections.emptyList();
            }
            ArrayList<RestApiSaveItemData> ret = new ArrayList<>();
            for (Map<String, Object> dataMap : templateList) {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                DynamicObject app = null;
                try {
                    String id = (String)dataMap.get(PROP_ID);// 源应用的id
                    // A missing source id becomes a row error without any clone.
                    if (StringUtils.isBlank(id)) {
                        RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                        HashSet<String> msg = new HashSet<>(1);
                        msg.add(ResManager.loadKDString("应用id必须录入", "SysAppServiceImpl_2", BOS_NOCODE_SERVICE,
                            new Object[] {}));
                        restApiSaveRowErrorData.setRowMsg(msg);
                        apiSaveData.getErrors().add(restApiSaveRowErrorData);
                        ret.add(apiSaveData);
                        continue;
                    }
                    // Saving an app as a template needs manage permission on the source app; a
                    // refusal is caught below as a row error.
                    NoCodePermHelper.verifyManage(id);
                    Map<String, Object> config = (Map<String, Object>)dataMap.get(TEMPLATE_CONFIG);
                    // Here copyData is read from templateConfig, unlike the template-based create
                    // path, which reads it from the entry itself.
                    boolean copyData = (boolean)config.getOrDefault(PROP_COPYDATA, false);
                    // No fallback icon is passed, so the clone's image is the request's icon if
                    // given, otherwise the source app's image.
                    CloneResult result = cloneAnApp(id, dataMap, copyData, null);
                    app = result.clone;

                    // 返回
                    apiSaveData.setId(app.getString("id"));
                    apiSaveData.setNumber(app.getString("number"));
                    apiSaveData.setBillStatus(true);

                    // When the config has no icon or image of its own, both are filled from the
                    // clone's image before the config is stored.
                    if (!config.containsKey(PROP_ICON)) {
                        Object image = app.get("image");
                        config.put(PROP_ICON, image);
                    }

                    if (!config.containsKey(PROP_IMAGE)) {
                        Object image = app.get(PROP_IMAGE);
                        config.put(PROP_IMAGE, image);
                    }

                    // All processes of the source app are copied as templates bound to the clone,
                    // mapped through the same form and role maps; the returned id map is only
                    // logged.
                    List<ProcessModel> processModels =
                        NoCodeWorkflowServiceHelper.getAllProcesses("NoCodeFlow", id);// 源应用里的工作流

                    // billStatus was already set to true above; if a later step throws, the catch
                    // sets it back to false and deletes the clone.
                    if (!processModels.isEmpty()) {
                        List<Long> models =
                            processModels.stream().map(ProcessModel::getId).collect(Collectors.toList());

                        Map<Long, Long> res = NoCodeWorkflowServiceHelper.saveProcessesAsTemplates(app.getString("id"),
                            models, result.refMap, result.roleMap);

                        log.info(SerializationUtils.toJsonString(res));
                    }
                    // The config map taken from the request is the one saved, after insertRecord
                    // adds the clone id and source id to it.
                    insertRecord(config, id, app);

                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    apiSaveData.addError(e);
                    apiSaveData.setBillStatus(false);
                    if (app != null) {
                        AppServiceHelper.deleteApp(app.getString("id"));
                    }

                }
                ret.add(apiSaveData);
            }
            return ret;
        }

        private void insertRecord(Map<String, Object> dataMap, String id, DynamicObject app) {
            // Mutates the passed map: appid is the new clone's id and sourceId the app it was
            // copied from.
            dataMap.put(PROP_APPID, app.get(PROP_ID));
            dataMap.put("sourceId", id);
            NoCodeTemplateUtil.saveAppTemplate(dataMap);
        }

        /**
         * Runs four phases in order: the app row and metadata in one transaction, then forms and
         * roles without an enclosing transaction here, then data, menus and unit links in one
         * transaction, then rules in another. Since these phases commit separately, every failure
         * after the first phase is undone by deleting the clone before the exception is rethrown.
         */
        private CloneResult cloneAnApp(String src, Map<String, Object> dataMap, boolean copyData, String icon) {

            CloneResult ret = new CloneResult();// 结果

            // TX.required joins a surrounding transaction or starts one; on failure it is marked
            // for rollback, so no half-saved app row is left.
            try (TXHandle handle = TX.required()) {// 增加事务
                DynamicObject clone;
                try {
                    clone = cloneApp(src, dataMap, icon);
                } catch (Exception e) {
                    handle.markRollback();
                    throw e;
                }
                ret.clone = clone;
            }

            // jsonMap中需要剔除的字段
            Map<String, Set<String>> excludeFields = new ConcurrentHashMap<>();

            // excludeFields is a ConcurrentHashMap because removeProps fills it from the pool
            // threads in cloneForms; each form id's inner set is touched only by that form's task.
            DynamicObject clone = ret.clone;
            Map<String, String> formIdRefMap;
            Map<String, String> roleMap;
            try {
                // 元数据、角色
                formIdRefMap = cloneForms(src, clone, excludeFields);
                // Roles must follow the forms, since their entity permissions are rekeyed through
                // the new form ids.
                roleMap = cloneRoles(src, clone.getString(PROP_ID), formIdRefMap);
            } catch (Exception e) {
                try {
                    AppServiceHelper.deleteApp(clone.getString(PROP_ID));
                } catch (Exception ex) {
                    log.error(ex);
                }
                throw e;
            }

            // 映射
            ret.refMap = formIdRefMap;
            ret.roleMap = roleMap;
            // formIdRefMap and roleMap are stored on the result before this phase, so callers get
            // them whenever the method returns normally.
            try (TXHandle handle = TX.required()) {
                try {
                    // cloneData opens its own requiresNew transaction; only when copyData is true
                    // are rows copied, skipping the columns listed in excludeFields.
                    if (copyData) {// 数据
                        cloneData(formIdRefMap, excludeFields);
                    }

                    // 应用菜单
                    cloneMenu(src, clone, formIdRefMap);

                    // The menus and unit links both read the clone's metadata, and each new form
                    // id in the map gets one unit link row.
                    cloneRefData(clone, formIdRefMap);
                } catch (Exception e) {
                    handle.markRollback();
                    // The handle is closed right after marking rollback so the rollback is
                    // complete before deleteApp removes the clone.
                    handle.close();
                    try {
                        AppServiceHelper.deleteApp(clone.getString("id"));
                    } catch (Exception ex) {
                        log.error(ex);
                    }

                    throw e;
                }
            }
            // Rules are copied last, keyed by the form id map, in their own transaction with the
            // same rollback-then-delete handling.
            try (TXHandle handle = TX.required()) {
                try {
                    RuleServiceHelper.cloneRules(formIdRefMap);
                } catch (Exception e) {
                    handle.markRollback();
                    handle.close();

                    try {
                        AppServiceHelper.deleteApp(clone.getString("id"));
                    } catch (Exception ex) {
                        log.error(ex);
                    }
                    throw e;
                }
            }
            return ret;
        }

        /**
         * Returns a map from each source role id to the id of its copy. Users and organisations
         * are cleared, and the current user is added only to system roles.
         */
        private Map<String, String> cloneRoles(String src, String clone, Map<String, String> formIdRefMap) {
            HashMap<String, String> ret = new HashMap<>();
            // 复制原角色，用户和组织设置为空
            List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(src);
            for (Role r : roles) {
                // The source role's permissions are loaded per role, then changed in place into
                // the new role.
                String id = r.getId();
                RolePerm role = NoCodePermissionServiceHelper.getRolePerm(id);
                // With the id cleared, the save creates a new role bound to the clone app instead
                // of overwriting the source role.
                role.setId(null);
                role.setAppId(clone);
                role.getAssignUserIds().clear();
                if (role.isSystem()) { // 管理组添加创建用户
                    role.getAssignUserIds().add(RequestContext.get().getCurrUserId());
                }
                role.getAssignOrgIds().clear();

                // 实体权限
                Map<String, EntityPerm> map = role.getEntityNumberPermMap();
                // Only entity permissions whose form was copied are kept, rekeyed to the new form
                // id. Example: source map {A:p1, B:p2} with formIdRefMap {A:A'} becomes {A':p1};
                // B's permission is dropped.
                role.setEntityNumberPermMap(new HashMap<>());// 清空重新填充
                for (Map.Entry<String, EntityPerm> entry : map.entrySet()) {
                    String srcFormId = entry.getKey();
                    if (formIdRefMap.containsKey(srcFormId)) {
                        String refFormId = formIdRefMap.get(srcFormId);
                        EntityPerm entityPerm = entry.getValue();
                        entityPerm.setEntityId(refFormId);
                        entityPerm.setEntityNumber(refFormId);
                        role.getEntityNumberPermMap().put(refFormId, entityPerm);
                    }
                }
                // 单独处理公共实体节点
                if (map.containsKey("perm_nocode_publicentity")) {
                    // The public entity node has no per-app form id, so it is carried over under
                    // its own key.
                    role.getEntityNumberPermMap().put("perm_nocode_publicentity",
                        map.get("perm_nocode_publicentity"));
                }
                NoCodePermissionServiceHelper.saveRolePerm(role);
                // The new role id is read after saveRolePerm, so the map records the id that the
                // save assigned.
                ret.put(id, role.getId());

                // Any error recorded on the role aborts the whole clone; cloneAnApp then deletes
                // the clone.
                if (!role.getErrors().isEmpty()) {
                    throw new RestApiException(String.join(",", role.getErrors()));
                }
            }
            return ret;
        }

        /**
         * Links every copied form to the clone's first function packet through
         * bos_devportal_unitrelform rows, one row per form in formIdRefMap, saved in one batch.
         */
        private void cloneRefData(DynamicObject clone, Map<String, String> formIdRefMap) {
            String appid = clone.getString("id");
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appid, false);
            // The first function packet is used as the business unit; if the app has no packet,
            // get(0) throws and cloneAnApp undoes the clone.
            AppFunctionPacketElement appFunctionPacketElement = appMetadata.getAppFunctionPackets().get(0);
            String bizUnitId = appFunctionPacketElement.getId();
            ArrayList<DynamicObject> list = new ArrayList<>();
            for (String formid : formIdRefMap.values()) {
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                dObject.set(BIZAPP, appid);
                dObject.set(BIZUNIT, bizUnitId);
                dObject.set(FORM, formid);
                list.add(dObject);
            }
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }

        /**
         * Copies the source app's menus into the clone in two passes so that parent links resolve
         * whatever order the menus come in.
         */
        private void cloneMenu(String src, DynamicObject clone, Map<String, String> formIdRefMap) {
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(src);
            String appid = clone.getString(PROP_ID);
            List<AppMenuElement> oldMenus = appMetadata.getAppMenus();
            // First pass: a new id for every old menu, so a child listed before its parent still
            // finds the parent's new id.
            Map<String, String> menuIdRefMap = new HashMap<>(oldMenus.size());// 菜单的id映射
            for (AppMenuElement oldMenu : oldMenus) {
                menuIdRefMap.put(oldMenu.getId(), FormMetaUtil.genIdUrlFriendly());
            }
            // The clone's own metadata is loaded and its menu list cleared, so the menus below
            // replace whatever it had.
            AppMetadata meta = AppMetaServiceHelper.loadAppMetadataById(appid);
            meta.getAppMenus().clear();
            // Second pass builds each copy. Example: old m1 (parent = source app) and m2 (parent =
            // m1) become n1 (parent = new app) and n2 (parent = n1).
            for (AppMenuElement oldMenu : oldMenus) {
                AppMenuElement menu = new AppMenuElement();
                menu.setId(menuIdRefMap.get(oldMenu.getId()));
                // A menu whose parent is the source app itself is a top-level menu and is hung
                // under the new app.
                if (oldMenu.getParentId().equals(src)) {
                    menu.setParentId(appid);
                } else {
                    menu.setParentId(menuIdRefMap.get(oldMenu.getParentId()));
                }

                menu.setVisible(oldMenu.getVisible());
                menu.setNumber(menuIdRefMap.get(oldMenu.getId()));
                // Form number and form id both take the new form id; a menu whose old form was not
                // copied gets null for both.
                menu.setFormNumber(
                    oldMenu.getFormId() == null ? null : formIdRefMap.get(oldMenu.getFormId()));// 表单编码
                menu.setFormId(
                    oldMenu.getFormId() == null ? null : formIdRefMap.get(oldMenu.getFormId()));// 表单id
                menu.setParameter(oldMenu.getParameter());
                menu.setCaption(oldMenu.getCaption());
                menu.setName(oldMenu.getName());
                menu.setDescription(oldMenu.getDescription());

                menu.setSeq(oldMenu.getSeq());
                meta.getAppMenus().add(menu);
            }
            // Saving applies the whole new menu list at once; a reported failure throws so
            // cloneAnApp rolls back and deletes the clone.
            Map<String, Object> resultMap = AppMetaServiceHelper.save(meta);
            if (resultMap.size() > 0 && !Boolean.parseBoolean(resultMap.get(KEY_SUCCESS).toString())) {
                throw new RestApiException(
                    ResManager.loadKDString("复制应菜单数据失败:%s",
                        "SysAppServiceImpl_4", BOS_NOCODE_SERVICE,
                        new Object[] {resultMap.get("message").toString()}));
            }
        }

        // 拷贝表单数据到新表单中
        private void cloneData(Map<String, String> formIdRefMap, Map<String, Set<String>> excludeFields) {
            // Copies table rows of every source form into its copy with INSERT ... SELECT
            // statements: header tables first, then multi-value basedata tables, then entry tables
            // with their own multi-value tables. It runs in a requiresNew transaction, and any
            // failure rolls it back and is rethrown wrapped.
            try (TXHandle handle = TX.requiresNew()) {// 增加事务(requires_new)
                try {
                    Map<String, Map<String, String>> subTables = new HashMap<>();
                    Map<String, Map<String, String>> entryTables = new HashMap<>();
                    String sql = "insert into %s(%s) select %s from %s";
                    // Each entry maps a source form id to its new form id.
                    for (Map.Entry<String, String> entry : formIdRefMap.entrySet()) {

                        String oid = entry.getKey();// 旧id
                        String nid = entry.getValue();// 新id
                        // 强制刷新旧实体类型缓存
                        EntityMetadataCache.removeDataEntityTypeLocalCache(oid);
                        // The local cache entry is dropped first so the type is read fresh, since
                        // the new form was only just saved by cloneForms.
                        MainEntityType oldType = EntityMetadataCache.getDataEntityType(oid);

                        String oldTable = oldType.getAlias();

                        // 强制刷新新实体类型缓存
                        EntityMetadataCache.removeDataEntityTypeLocalCache(entry.getValue());
                        MainEntityType newType = EntityMetadataCache.getDataEntityType(entry.getValue());
                        String newTable = newType.getAlias();

                        // Column aliases are taken from the new type and used on both sides of the
                        // statement, so each chosen column must exist in both the old and the new
                        // header table.
                        HashSet<String> keys = new HashSet<>();
                        for (IDataEntityProperty property : newType.getProperties()) {
                            String alias = property.getAlias();
                            // Multi-value basedata and entry properties have their own tables and
                            // are only recorded here, keyed by the source form id, for the later
                            // passes.
                            if (property instanceof MulBasedataProp) {// 多值基础资料类型, 基础资料附表需要单独插入
                                subTables.computeIfAbsent(oid, s -> new HashMap<>()).put(property.getName(), alias);
                            } else if (property instanceof EntryProp) {// 分录实体类型，分录表单独复制
                                String entryTable =
                                    newType.getAllEntities().get(property.getName()).getAlias();
                                entryTables.computeIfAbsent(oid, s -> new HashMap<>())
                                    .put(property.getName(), entryTable);
                            } else if (StringUtils.isNotEmpty(alias)) {
                                if (!excludeFields.containsKey(nid) || !excludeFields.get(nid).contains(
                                    property.getName())) {
                                    keys.add(alias);
                                }// 已经被清除掉的字段不复制数据
                            }
                        }
                        // 移除锁定状态字段
                        String lockStatusKey = String.format("%s%s", "f", WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
                        // With the lock status column left out, the copied rows take the column's
                        // default instead of the source rows' lock state.
                        keys.remove(lockStatusKey);

                        String fields = String.join(",", keys);
                        // The same joined string fills both column lists, so they stay in the same
                        // order. Example: keys {fid, fname} give "insert into newTable(fid,fname)
                        // select fid,fname from oldTable".
                        String format = String.format(sql, newTable, fields, fields, oldTable);
                        DB.execute(DBRoute.of(newType.getDBRouteKey()), format);
                    }
                    // Copies multi-value basedata rows as fpkid, fid, fbasedataid without a column
                    // list, so the new table must take these three values in this order.
                    String sql2 = "insert into %s select fpkid,fid,fbasedataid from %s";
                    if (!subTables.isEmpty()) {// 拷贝多值基础资料类型
                        for (Map.Entry<String, Map<String, String>> entry : subTables.entrySet()) {
                            String oid = entry.getKey();
                            for (Map.Entry<String, String> map : entry.getValue().entrySet()) {
                                String propName = map.getKey();// 属性name
                                String newTable = map.getValue();
                                MainEntityType oldType = EntityMetadataCache.getDataEntityType(oid);
                                MainEntityType newType =
                                    EntityMetadataCache.getDataEntityType(formIdRefMap.get(oid));
                                // The source sub-table is found through the same-named property on
                                // the old type.
                                IDataEntityProperty property = oldType.findProperty(propName);
                                String oldTable = property.getAlias();
                                String format = String.format(sql2, newTable, oldTable);
                                DB.execute(DBRoute.of(newType.getDBRouteKey()), format);
                            }
                        }
                    }
                    // Entry tables and their multi-value tables use the same INSERT ... SELECT
                    // pattern, with fentryid in place of fid for the multi-value rows.
                    String sql3 = "insert into %s(%s) select %s from %s";
                    String sql4 = "insert into %s select fpkid,fentryid,fbasedataid from %s";
                    if (!entryTables.isEmpty()) {// 拷贝分录表
                        for (Map.Entry<String, Map<String, String>> entry : entryTables.entrySet()) {
                            String oid = entry.getKey();
                            for (Map.Entry<String, String> map : entry.getValue().entrySet()) {
                                HashMap<String, String> subTableMap = new HashMap<>();// 分录多值基础资料字段
                                String propName = map.getKey();// 属性name
                                String newTable = map.getValue();// 插入的表名
                                MainEntityType oldType = EntityMetadataCache.getDataEntityType(oid);
                                String nid = formIdRefMap.get(oid);
                                MainEntityType newType = EntityMetadataCache.getDataEntityType(nid);
                                EntityType oldEntityType = oldType.getAllEntities().get(propName);
                                String oldTable = oldEntityType.getAlias();// 源数据的表名

                                // Unlike the header copy, entry columns come from the old entry
                                // type; multi-value properties are set aside into subTableMap and
                                // excluded fields are filtered out.
                                Set<String> keys = oldEntityType.getProperties().stream().filter(prop -> {
                                    if (prop instanceof MulBasedataProp) {// 直接过滤到多值基础资料
                                        subTableMap.put(prop.getName(), prop.getAlias());
                                        return false;
                                    }
                                    return true;
                                }).filter(prop -> !excludeFields.containsKey(nid) || !excludeFields.get(nid)
                                    .contains(prop.getName())).map(IMetadata::getAlias).collect(Collectors.toSet());
                                // Properties without a column give null or empty aliases, which
                                // are removed so the column list has no blank entries.
                                keys.remove(null);
                                keys.remove("");
                                // fid links entry rows to their header row and is always copied.
                                keys.add("fid");// 带上主键
                                String fields = String.join(",", keys);
                                String format = String.format(sql3, newTable, fields, fields, oldTable);
                                DB.execute(DBRoute.of(newType.getDBRouteKey()), format);
                                // Each multi-value field of the entry is copied from its old table
                                // into the new entry type's table for the same property name.
                                if (!subTableMap.isEmpty()) {
                                    EntityType newEntityType = newType.getAllEntities().get(propName);
                                    for (Map.Entry<String, String> e1 : subTableMap.entrySet()) {
                                        String multiName = e1.getKey();
                                        String oldMultiTable = e1.getValue();
                                        String newMultiTable =
                                            newEntityType.getProperty(multiName).getAlias();
                                        String exec = String.format(sql4, newMultiTable, oldMultiTable);
                                        DB.execute(DBRoute.of(newEntityType.getDBRouteKey()), exec);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Marking rollback undoes every statement run in this transaction, and the
                    // exception is wrapped and rethrown so cloneAnApp deletes the clone.
                    handle.markRollback();
                    throw new RestApiException(e);
                }
            }
        }

        /**
         * Builds and saves the new app row from a copy of the source app, applying the request's
         * icon, name, description and deploy status on top.
         */
        private DynamicObject cloneApp(String appid, Map<String, Object> dataMap, String icon) {
            DynamicObject app =
                BusinessDataServiceHelper.loadSingle(appid, "bos_devportal_bizapp");
            // 克隆应用
            DynamicObject clone = (DynamicObject)OrmUtils.clone(app, false, true);
            // Name and description are stored as given here; the template-based create path later
            // applies the cleaned and truncated versions in executeSave.
            String name = (String)dataMap.get(PROP_NAME);
            String ic = (String)dataMap.get(PROP_ICON);
            // Icon precedence: the request's icon key, then the icon argument from the template
            // row, else the image copied from the source app.
            if (StringUtils.isNotBlank(ic)) {
                clone.set(PROP_IMAGE, ic);
            } else if (StringUtils.isNotBlank(icon)) {
                clone.set(PROP_IMAGE, icon);
            }

            if (StringUtils.isNotBlank(name)) {
                clone.set(PROP_NAME, new LocaleString(name));
            }

            String description = (String)dataMap.get(PROP_DESCRIPTION);
            if (StringUtils.isNotBlank(description)) {
                clone.set(PROP_DESCRIPTION, new LocaleString(description));
            }

            String deployStatus = (String)dataMap.get(PROP_DEPLOYSTATUS);
            if (StringUtils.isNotBlank(deployStatus)) {
                clone.set(PROP_DEPLOYSTATUS, deployStatus);
            }

            // The source name is passed but genAppNumber ignores it; the clone gets a newly
            // generated id that is both its number and its primary key.
            String number = genAppNumber(app.getString(PROP_NAME));
            clone.set(PROP_NUMBER, number);
            clone.set(PROP_ID, number); // 指定应用id为生成的number字符串
            // The clone is saved as a new app through createNewAppMeta; a save error becomes an
            // exception so the enclosing transaction rolls back.
            String errors = saveMetaOfApp(clone, true);
            if (StringUtils.isNotEmpty(errors)) {
                throw new RestApiException(
                    ResManager.loadKDString("复制应用元数据失败:%s",
                        "SysAppServiceImpl_3", BOS_NOCODE_SERVICE,
                        new Object[] {errors}));
            }
            return clone;
        }

        // 复制应用的表单,返回新旧表单id映射
        private Map<String, String> cloneForms(String appid, DynamicObject clone,
            Map<String, Set<String>> excludeFields) {
            // 需要修复的表单id
            Set<String> refSet = ConcurrentHashMap.newKeySet();
            // Only non-template forms of the source app are copied.
            QFilter filter = new QFilter("bizappid", "=", appid);
            QFilter istemplateFilter = new QFilter("istemplate", "=", false);
            DynamicObject[] forms =
                BusinessDataServiceHelper.load("bos_formmeta", "id", new QFilter[] {filter, istemplateFilter});
            ArrayList<CompletableFuture<?>> futures = new ArrayList<>();
            Map<String, String> formIdRefMap = new ConcurrentHashMap<>();
            // The language is read once on the calling thread and passed into every task that runs
            // on the pool.
            String local = RequestContext.get().getLang().toString();
            // The set of all source form ids lets removeProps tell references to forms inside the
            // app from references to outside entities.
            Set<String> formSet = Arrays.stream(forms).map(dy -> dy.getString(PROP_ID)).collect(Collectors.toSet());
            for (DynamicObject form : forms) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                CompletableFuture<Void> f = CompletableFuture.runAsync(() -> {
                    NoCodeDesignerData designerData = new NoCodeDesignerData();
                    String src = form.getString(PROP_ID);
                    // 复制表单：先元数据设置模板为true,然后保存模板成普通表单
                    Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(src, local);
                    // The new form id is fixed before saving, so removeProps can key excludeFields
                    // and the fix-up set by it.
                    String id = FormMetaUtil.genIdUrlFriendly();
                    FormMetadata meta = designerData.generateTemplateMeta(metadata, id);

                    // 复制之后，模板和表单设置为非模板
                    meta.getEntityMetadata().getRootEntity().setTemplate(false);
                    meta.setBizappId(clone.getString(PROP_ID));
                    Map<String, Object> content = meta.buildDesignMeta(local);
                    content.put("template", true);

                    // Mutates the content map: table names are removed and outside references
                    // stripped before the save.
                    removeProps(id, content, formSet, refSet, excludeFields);
                    Map<String, Object> result = designerData.save(content);
                    List<ErrorInfo> errors = (List<ErrorInfo>)result.getOrDefault("errors", Collections.EMPTY_LIST);
                    // Errors of level 2 fail the form; other levels are ignored, and only a
                    // successful save adds the id pair to the map.
                    boolean error = errors.stream().anyMatch(e -> e.getLevel() == 2);
                    if (!error) {
                        formIdRefMap.put(src, id);
                    } else {
                        throw new RestApiException(SerializationUtils.toJsonString(errors));
                    }
                }, pool);
                futures.add(f);
            }
            // Waits for every copy; a failed task makes join throw a CompletionException, and
            // forms already saved by other tasks are removed when cloneAnApp deletes the clone.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            // Second pass, only for forms that reference other forms of the same app: the new ids
            // are only all known once the first pass has finished.
            if (!refSet.isEmpty()) {
                futures.clear();
                for (String formid : refSet) {
                    CompletableFuture<Void> f = CompletableFuture.runAsync(() -> {
                        NoCodeDesignerData designerData = new NoCodeDesignerData();
                        // The copy is reloaded by its new id, and only reference fields are
                        // rewritten in it.
                        Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(formid, local);
                        Map<String, Object> em = (Map<String, Object>)metadata.get(ENTITY_META);
                        List<Map<String, Object>> entityItems = (List<Map<String, Object>>)em.get(ITEMS);

                        for (Map<String, Object> entityItem : entityItems) {
                            if (entityItem != null && entityItem.containsKey(TYPE)) {
                                String type = (String)entityItem.get(TYPE);
                                if (!"NoCodeRefBillField".equals(type) && !"NoCodeMulRefBillField".equals(type)) {
                                    continue;
                                }
                                String oldRefId = (String)entityItem.get(BILL_ENTITY_ID_EX);
                                if (oldRefId == null) {// 可能引用本单据
                                    continue;
                                }
                                // Example: copied form B' refers to source form A and formIdRefMap
                                // holds A to A', so both BillEntityIdEx and BillEntityId become
                                // A'. References not in the map are kept.
                                if (formIdRefMap.containsKey(oldRefId)) { // 单据引用
                                    entityItem.put(BILL_ENTITY_ID_EX, formIdRefMap.get(oldRefId));
                                    entityItem.put(BILL_ENTITY_ID, formIdRefMap.get(oldRefId));
                                }
                            }
                        }
                        // The rewritten form is saved again; a level-2 error throws and fails the
                        // join below.
                        metadata.put("template", true);
                        Map<String, Object> result = designerData.save(metadata);
                        List<ErrorInfo> errors =
                            (List<ErrorInfo>)result.getOrDefault("errors", Collections.emptyList());
                        boolean error = errors.stream().anyMatch(e -> e.getLevel() == 2);
                        if (error) {
                            throw new RestApiException(SerializationUtils.toJsonString(errors));
                        }
                    }, pool);
                    futures.add(f);
                }
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            }
            log.info("表单id映射:\n" + SerializationUtils.toJsonString(formIdRefMap));
            return formIdRefMap;
        }

        /**
         * Prepares copied design content in place: strips table names so the save assigns new
         * tables, and handles reference fields by where they point.
         */
        private void removeProps(String id, Map<String, Object> copy, Set<String> idSet, Set<String> fixUpSet,
            Map<String, Set<String>> excludeFields) {
            Map<String, Object> em = (Map<String, Object>)copy.get(ENTITY_META);
            List<Map<String, Object>> entityItems = (List<Map<String, Object>>)em.get(ITEMS);
            Map<String, Object> noCodeBillEntity = entityItems.get(0);
            // The first entity and form items are taken as the main bill entity and form, whose
            // table names are always removed.
            noCodeBillEntity.remove(TABLE_NAME);
            Map<String, Object> fm = (Map<String, Object>)copy.get(FORM_META);
            List<Map<String, Object>> formItems = (List<Map<String, Object>>)fm.get(ITEMS);
            Map<String, Object> noCodeBillForm = formItems.get(0);
            noCodeBillForm.remove(TABLE_NAME);

            // Attachment fields and entry entities also have their own tables, which must not be
            // shared with the source form.
            for (Map<String, Object> entityItem : entityItems) {
                if (entityItem.containsKey(TYPE) && (entityItem.get(TYPE).equals("NoCodeAttachmentUploadField") || entityItem
                        .get(TYPE).equals("NoCodeEntryEntity"))) {
                    entityItem.remove(TABLE_NAME);
                }
                // A reference field without BillEntityIdEx is left untouched.
                if (entityItem.containsKey(TYPE) && (entityItem.get(TYPE).equals("NoCodeRefBillField") || entityItem
                        .get(TYPE).equals("NoCodeMulRefBillField"))) {
                    if (entityItem.containsKey(BILL_ENTITY_ID_EX)) {
                        String refId = (String)entityItem.get(BILL_ENTITY_ID_EX);

                        // A reference to a form of the same app is kept for now and the form is
                        // queued, so cloneForms rewrites it to the new id in its second pass.
                        if (idSet.contains(refId)) { // 单据引用
                            fixUpSet.add(id);
                        }
                        // 如果是应用内的单据，后面会改,否则去除
                        else if (!"bos_adminorg".equals(refId) && !"bos_user".equals(refId)) {// 基础资料引用
                            // References to anything other than the same app's forms, bos_adminorg
                            // or bos_user are removed, and the field key is added to excludeFields
                            // under the new form id so cloneData does not copy values that now
                            // point nowhere.
                            entityItem.remove(BILL_ENTITY_ID_EX);
                            entityItem.remove(BILL_ENTITY_ID);
                            entityItem.remove(PROPS_DISPLAY);
                            Set<String> set = excludeFields.computeIfAbsent(id, s -> new HashSet<>());
                            set.add((String)entityItem.get("Key"));
                        }
                    }
                }
            }
            // Form-side attachment items carry table names too and are cleared the same way.
            for (Map<String, Object> formItem : formItems) {
                if (formItem.containsKey(TYPE) && formItem.get(TYPE).equals("NoCodeAttachmentUploadFieldAp")) {
                    formItem.remove(TABLE_NAME);
                }
            }
        }
    }

    /**
     * Filled step by step by cloneAnApp: clone right after the app row is saved, refMap and
     * roleMap once forms and roles are copied.
     */
    private static class CloneResult {
        DynamicObject clone;// 克隆的应用
        Map<String, String> refMap; // 应用中表单映射关系
        Map<String, String> roleMap;// 权限映射
    }

    public static class AppServiceQueryImpl implements QueryRestApiService {
        /**
         * Picks one of three queries from query-string flags: getAppTree is checked first, then
         * getUsualApp, and otherwise a paged app list is returned.
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            log.info("nocode AppServiceQueryImpl execute begin");
            if (isGetAppTree(param)) {
                return getAppTree(param);
            }
            if (isGetUsualApp(param)) {
                return getUsualApp();
            }
            long startTime = System.currentTimeMillis();
            // 查询应用列表
            List<QFilter> filters = getFilters(param);
            // Default columns for the list; a non-empty select in the request replaces them
            // entirely.
            String selectFields = "id,number,name,image,visible,version,description,deploystatus,creater,"
                + "createdate,modifier,modifydate,alluserapp";
            if (param.getSelect() != null && !param.getSelect().isEmpty()) {
                selectFields = String.join(",", param.getSelect());
            }

            String orderBy = param.getOrder_by();
            if (StringUtils.isBlank(orderBy)) {
                orderBy = "createdate desc";
            }

            RestApiQueryResult result = new RestApiQueryResult();
            // 查询结果
            List<Map<String, Object>> rows = AppServiceHelper.getAppInfoList(filters, selectFields, orderBy,
                param.isDyObjResult(), param.getPage_no() - 1, param.getPage_size());
            result.setRows(rows);
            try {
                QFilter[] filterArray = filters.toArray(new QFilter[0]);
                // The total comes from a separate count with the same filters. Example: total 25,
                // size 10: page 2 has 10 rows and 2*10=20<25, so it is not the last page; page 3
                // has 5 rows, so it is.
                int totalCount = ORM.create().count("totalCount", "bos_devportal_bizapp", filterArray);
                result.setTotalCount(totalCount);
                result.setLastPage(result.getRows().size() < param.getPage_size() ||
                    param.getPage_no() * param.getPage_size() >= totalCount);
            } catch (Exception e) {
                // 报错
                result.setLastPage(result.getRows().size() < param.getPage_size());
                log.error("查询总数报错", new RestApiException(e));
            }
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            log.info("nocode AppServiceQueryImpl execute end");
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        @SuppressWarnings("unchecked")
        private RestApiServiceData<RestApiQueryResult> getUsualApp() {
            long startTime = System.currentTimeMillis();
            // The rows are returned with a total equal to their count and no paging fields.
            List<Map<String, Object>> rows = AppServiceHelper.getUsualAppList(-1);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(rows), startTime, endTime);
        }

        private boolean isGetUsualApp(RestApiQueryParam param) {
            // A missing parameter gives null, which equalsIgnoreCase treats as not equal, so the
            // flag is off by default.
            return "true".equalsIgnoreCase(param.getRequest().getHttpQueryString().get("getUsualApp"));
        }

        private boolean isGetAppTree(RestApiQueryParam param) {
            return "true".equalsIgnoreCase(param.getRequest().getHttpQueryString().get("getAppTree"));
        }

        /**
         * Returns either a flat list of apps or an app-to-form tree, always as one last page whose
         * total is the number of top-level rows.
         */
        private RestApiServiceData<RestApiQueryResult> getAppTree(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            // Boolean.parseBoolean yields false for a missing value, so the flat app list is the
            // default.
            boolean withFormData =
                Boolean.parseBoolean(param.getRequest().getHttpQueryString().get("withFormData"));
            List<Map<String, Object>> dataRows;
            if (withFormData) {
                dataRows = getDataRowsWithFormData(param);
            } else {
                dataRows = getDataRowsWithoutFormData();
            }
            RestApiQueryResult result = new RestApiQueryResult();
            result.setRows(dataRows);
            result.setTotalCount(dataRows.size());
            result.setLastPage(true);
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            log.info("nocode AppServiceQueryImpl execute end");
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            // The total is the row count of this single response.
            result.setTotalCount(rows.size());
            return response;
        }

        private List<Map<String, Object>> getDataRowsWithoutFormData() {
            List<Map<String, Object>> appInfoList = AppServiceHelper.getAppInfoList(new ArrayList<>(0));
            return buildAppInfoVo(appInfoList);
        }

        /**
         * Reduces each app row to label, value and image for selection lists.
         */
        private List<Map<String, Object>> buildAppInfoVo(List<Map<String, Object>> appInfoList) {
            return appInfoList.stream().map(e -> {
                Map<String, Object> map = new HashMap<>(3);
                map.put(PROP_LABEL, e.get(PROP_NAME));
                map.put(PROP_VALUE, e.get("id"));
                map.put(PROP_IMAGE, e.get(PROP_IMAGE));
                return map;
            }).collect(Collectors.toList());
        }

        /**
         * Queries the forms of every app the user may use and builds the tree, timing each step
         * with a StopWatch logged at the end.
         */
        private List<Map<String, Object>> getDataRowsWithFormData(RestApiQueryParam param) {
            StopWatch stopWatch = new StopWatch(UUID.randomUUID().toString());
            QFilter isTemplateFilter = new QFilter("istemplate", "=", false);
            List<QFilter> filters = new ArrayList<>(3);
            filters.add(isTemplateFilter);
            // Only no-code model forms count, and forms of one fixed app id are excluded.
            QFilter modeltypeFilter = new QFilter("modeltype", "=", "NoCodeModel")
                .and(new QFilter("bizappid", "!=", "2HGKTA7HH43C"));
            filters.add(modeltypeFilter);
            stopWatch.start("NoCodeTemplateUtil.queryTemplateAppIds");
            // Forms of apps used as templates are excluded.
            QFilter templateFilter = new QFilter("bizappid", "not in", NoCodeTemplateUtil.queryTemplateAppIds());
            stopWatch.stop();
            filters.add(templateFilter);
            stopWatch.start("NoCodePermissionServiceHelper.getUsableAppIds");
            // Usable app ids for the current user restrict the forms to apps the user may open.
            Set<String> usableAppIds = NoCodePermissionServiceHelper.getUsableAppIds(RequestContext.get().getCurrUserId());
            stopWatch.stop();
            QFilter ids = new QFilter("bizappid", "in", usableAppIds);
            filters.add(ids);
            filters.add(new QFilter("enable", "=", Boolean.TRUE));
            // Ordering by app name, then app id, keeps all forms of one app next to each other,
            // which the tree builder depends on.
            DynamicObjectCollection bills = QueryServiceHelper
                .query("bos_devpn_formmeta", "id, name, bizappid, bizappid.name, bizappid.image",
                    filters.toArray(new QFilter[0]),
                    "bizappid.name asc, bizappid asc, name asc");
            List<Map<String, Object>> dataRows = new ArrayList<>(10);
            long uid = RequestContext.get().getCurrUserId();
            //只需要用户是否具有浏览或者录入权限
            ArrayList<String> permItemIds =
                Lists.newArrayList(FuncPermItemEnum.view.getId(),
                        FuncPermItemEnum.input.getId());
            stopWatch.start("NoCodePermissionServiceHelper.getAuthorizedAppEntityNumbers");

            // Maps app id to entity number to the granted item ids, limited to view and input.
            Map<String, Map<String, Set<String>>> checker =
                NoCodePermissionServiceHelper.getAuthorizedAppEntityNumbers(uid, permItemIds);
            stopWatch.stop();
            stopWatch.start("buildAppBillTree");
            buildAppBillTree(bills, dataRows, null, null, param, checker);
            stopWatch.stop();
            log.info("getDataRowsWithFormData cost: {}", stopWatch.prettyPrint());
            return dataRows;
        }

        /**
         * Runs in two modes. With appId null it scans all forms and adds one node per app that has
         * at least one visible form; for each such app it calls itself with that app id and a
         * fresh child list, which rescans all forms and adds the app's visible forms.
         */
        private void buildAppBillTree(DynamicObjectCollection bills, List<Map<String, Object>> dataRows, String appId,
            List<Map<String, Object>> billRows, RestApiQueryParam param, Map<String, Map<String, Set<String>>> checker) {
            // op selects the needed right: "input" needs the input item, anything else needs view.
            String op = param.getRequest().getHttpQueryString().get("op");
            // Top-level mode.
            if (appId == null) {
                String lastAppId = null;
                for (DynamicObject bill : bills) {
                    String theAppId = (String)bill.get(PROP_BIZAPPID);
                    String formid = (String)bill.get("id");
                    // A form of the app just emitted is skipped; because lastAppId only changes
                    // when a form passes, an app whose first forms fail can still get its node on
                    // a later visible form. Apps missing from the checker are skipped.
                    if (StringUtils.equalsIgnoreCase(theAppId, lastAppId) || !checker.containsKey(theAppId)) {
                        continue;
                    }
                    Map<String, Set<String>> map = checker.get(theAppId);

                    // An empty map for the app puts no form-level limits on it. Otherwise the form
                    // needs its own entry or the public entity entry.
                    if (!map.isEmpty()) {
                        if (!map.containsKey(formid) && !map.containsKey("perm_nocode_publicentity")) {
                            continue;
                        } else {
                            Set<String> set;
                            // When the public entity entry exists, its rights are used even if the
                            // form has its own entry.
                            if (map.containsKey("perm_nocode_publicentity")) {
                                set = map.get("perm_nocode_publicentity");
                            } else {
                                set = map.get(formid);
                            }

                            if ("input".equalsIgnoreCase(op)) {// 录入需要录入权限
                                if (!set.contains(FuncPermItemEnum.input.getId())) {
                                    continue;
                                }
                            } else {// 其他操作需要浏览权限
                                if (!set.contains(FuncPermItemEnum.view.getId())) {
                                    continue;
                                }
                            }
                        }
                    }
                    // Marking the app here prevents its later forms from creating a second node.
                    lastAppId = theAppId;
                    JSONObject appRowData = new JSONObject();
                    appRowData.put(PROP_VALUE, bill.get(PROP_BIZAPPID));
                    appRowData.put(PROP_LABEL, bill.get("bizappid.name"));
                    appRowData.put(PROP_IMAGE, bill.get("bizappid.image"));
                    billRows = new ArrayList<>(10);
                    appRowData.put("children", billRows);
                    // The children list is filled before the node is added, so the app node
                    // already holds all its visible forms.
                    buildAppBillTree(bills, dataRows, theAppId, billRows, param, checker);
                    dataRows.add(appRowData);
                }
            } else {
                // 构建应用下面的单据
                for (DynamicObject bill : bills) {
                    String theAppId = (String)bill.get(PROP_BIZAPPID);
                    String formid = (String)bill.get("id");
                    // Child mode applies the same app and right checks per form, keeping only
                    // forms of the given app.
                    if (!StringUtils.equalsIgnoreCase(theAppId, appId) || !checker.containsKey(theAppId)) {
                        continue;
                    }
                    Map<String, Set<String>> map = checker.get(theAppId);
                    if (!map.isEmpty()) {
                        if (!map.containsKey(formid) && !map.containsKey("perm_nocode_publicentity")) {
                            continue;
                        } else {
                            Set<String> set;
                            if (map.containsKey("perm_nocode_publicentity")) {
                                set = map.get("perm_nocode_publicentity");
                            } else {
                                set = map.get(formid);
                            }
                            if ("input".equalsIgnoreCase(op)) {// 录入需要录入权限
                                if (!set.contains(FuncPermItemEnum.input.getId())) {
                                    continue;
                                }
                            } else {// 其他操作需要浏览权限
                                if (!set.contains(FuncPermItemEnum.view.getId())) {
                                    continue;
                                }
                            }
                        }
                    }
                    JSONObject row = new JSONObject();
                    String formId = (String)bill.get("id");
                    row.put(PROP_VALUE, formId);
                    row.put(PROP_LABEL, bill.get("name"));
                    // The form's menu image is used when the app has one, else an empty string.
                    row.put(PROP_IMAGE, MenuServiceHelper.getMenuImage(theAppId, formId).orElse(""));
                    billRows.add(row);
                }
            }
        }

        // 获取过滤条件，我的创建和我的收藏两个入口。
        private List<QFilter> getFilters(RestApiQueryParam param) {
            // The app filter is taken out of the query string first, so it is no longer there when
            // FilterUtil.getQFilters reads the request.
            String appFilter = param.getRequest().getHttpQueryString().remove(APP_FILTER);
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            // "my collected" adds an id filter over the user's collected apps; "my created" adds a
            // creator filter; any other value adds nothing.
            if (Objects.equals(appFilter, AppFilterEnum.MY_COLLECT.getCode())) {
                QFilter myCollectFilter = getMyCollectFilter();
                filters = ArrayUtils.add(filters, myCollectFilter);
            } else if (Objects.equals(appFilter, AppFilterEnum.MY_CREATE.getCode())) {
                QFilter myCreateFilter = new QFilter(PROP_CREATER, "=", RequestContext.get().getCurrUserId());
                filters = ArrayUtils.add(filters, myCreateFilter);
            }
            return Lists.newArrayList(filters);
        }

        /**
         * Turns the current user's collected app ids into an id filter.
         */
        private QFilter getMyCollectFilter() {
            List<String> collectBizAppIds =
                AppServiceHelper.getCollectedAppIdList(RequestContext.get().getCurrUserId());
            return new QFilter("id", "in", collectBizAppIds);
        }

    }

    /**
     * Deletes apps matched by the request filter, one at a time, reporting a result row per app.
     */
    public static class AppDeleteServiceImpl implements DeleteRestApiService {
        private static final String MULTI_TXT_NAME = "multi_txt_name";
        private static final String IDE_UNIT_TEST_DETAIL = "ide_unit_test_detail";
        private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";

        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {

            // 获取删除条件
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            // Empty filters are rejected, so one request cannot delete every app.
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(
                    ResManager.LoadKDString("删除操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            // 查询所有满足条件的单据主键id
            long start = System.currentTimeMillis();
            // All matching primary keys are read at once; each is used as an app id string.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null,
                Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除");
            }
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager.LoadKDString(
                    "要删除的数据超过最大值 %i, 请修改删除条件", "DeleteApiServiceImpl_1"),
                    new Object[] {Integer.MAX_VALUE});
            }
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
            // force defaults to "true"; only an explicit false makes the dependency check run
            // first.
            String force = param.getRequest().getHttpQueryString()
                .getOrDefault("force", "true");
            boolean isForce = Boolean.parseBoolean(force);
            for (Object pkId : pkIds) {
                String appId = (String)pkId;
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                data.setId(appId);
                // Each app needs the current user's manage right in no-code; otherwise it gets a
                // permission error and is not deleted.
                if (!NoCodePermHelper.checkUserAppManageInNoCode(RequestContext.get().getCurrUserId(), appId)) {
                    data.getErrors().add("权限不足");
                    data.setBillStatus(false);
                    resultsData.add(data);
                } else if (isForce) {
                    try {
                        AppServiceHelper.deleteApp(appId);
                    } catch (Exception e) {
                        data.setBillStatus(false);
                        data.getErrors().add(e.getMessage());
                        resultsData.add(data);
                        continue;
                    }
                    data.setBillStatus(true);
                    resultsData.add(data);
                } else {
                    // 删除提示
                    String deleteMsg = deleteAppChecking(appId);
                    // A blank message means no dependents were found, so the app is deleted;
                    // otherwise the message becomes the row's error and nothing is deleted.
                    if (StringUtils.isBlank(deleteMsg)) {
                        try {
                            AppServiceHelper.deleteApp(appId);
                        } catch (Exception e) {
                            data.setBillStatus(false);
                            data.getErrors().add(e.getMessage());
                            resultsData.add(data);
                            continue;
                        }
                        data.setBillStatus(true);
                    } else {
                        data.getErrors().add(deleteMsg);
                        data.setBillStatus(false);
                    }
                    resultsData.add(data);
                }
            }
            long end = System.currentTimeMillis();
            RestApiDeleteResult result = new RestApiDeleteResult();
            // Success and failure counts come from the row flags; the overall status is true only
            // when every row succeeded.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response,
                end - start);
        }

        // 提示页面、单元测试、业务脚本
        private String deleteAppChecking(String bizAppId) {
            // Lists unit tests, forms and scripts of the app; each non-empty group adds a segment
            // such as "存在页面：A、B; ", in the order tests, pages, scripts. An empty result means none
            // were found, and any form of the app blocks a non-forced delete.
            StringBuilder sb = new StringBuilder();
            List<String> pageArray = new ArrayList<>(10);
            List<String> scriptArray = new ArrayList<>(10);
            List<String> unittestArray = new ArrayList<>(10);
            String selectUnittestFields = MULTI_TXT_NAME;
            QFilter unittestFilter = new QFilter("bizappid", "=", bizAppId);
            QFilter[] unittestFilters = new QFilter[] {unittestFilter};
            DynamicObjectCollection docUnittest =
                QueryServiceHelper.query(IDE_UNIT_TEST_DETAIL, selectUnittestFields, unittestFilters);
            if (!docUnittest.isEmpty()) {
                for (DynamicObject dynamicObject : docUnittest) {
                    unittestArray.add((String)dynamicObject.get(MULTI_TXT_NAME));
                }
            }
            QFilter formFilter = new QFilter("bizappid", "=", bizAppId);
            QFilter[] formFilters = new QFilter[] {formFilter};
            String selectFormFields = "name,id";
            DynamicObjectCollection docForms =
                QueryServiceHelper.query("bos_formmeta", selectFormFields, formFilters);
            if (!docForms.isEmpty()) {
                for (DynamicObject docForm : docForms) {
                    pageArray.add((String)docForm.get("name"));
                }
            }
            String selectScriptFields = "txt_scriptname";
            QFilter scriptFilter = new QFilter("bizappid", "=", bizAppId);
            QFilter[] scriptFilters = new QFilter[] {scriptFilter};
            DynamicObjectCollection docScripts =
                QueryServiceHelper.query(IDE_PLUGINSCRIPT, selectScriptFields, scriptFilters);
            if (!docScripts.isEmpty()) {
                for (DynamicObject docScript : docScripts) {
                    scriptArray.add((String)docScript.get("txt_scriptname"));
                }
            }
            if (!unittestArray.isEmpty()) {
                sb.append("存在单元测试：")
                    .append(String.join("、", unittestArray))
                    .append("; ");
            }
            if (!pageArray.isEmpty()) {
                sb.append("存在页面：")
                    .append(String.join("、", pageArray))
                    .append("; ");
            }
            if (!scriptArray.isEmpty()) {
                sb.append("存在脚本：")
                    .append(String.join("、", scriptArray))
                    .append("; ");
            }
            return sb.toString();
        }

        private final static String T_META_MENURUNTIME = "T_META_MENURUNTIME";

        /**
         * Runs a parameterised query against the runtime menu table and returns true when at least
         * one row holds the app id.
         */
        private boolean menuExisted(String appId) {
            String sql = String.format("Select 1 from %s where fappid=?", T_META_MENURUNTIME);
            return DB.query(DBRoute.meta, sql, new Object[] {appId}, rs -> rs.next());
        }

    }
}
