/*
 * Serves REST save, query and delete requests for no-code template configurations stored in
 * bos_nocode_templateconfig, choosing a handler by the runtime type of the request parameter.
 * Saving passes each data map to NoCodeTemplateUtil.saveTemplate and reports success or an error
 * per row. Deleting resolves matching keys and refuses templates the caller did not create. For
 * the others it removes the form or app behind the template, then the template record and its user
 * and org binding rows. Querying loads one page of templates and reshapes each into a row map with
 * simplified domains, trades and creator plus an edit flag, attaches bound users and orgs, and
 * counts all matches. A fresh handler is created per call; the logger and the filter key constant
 * are the only shared state.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.restapi.service.sys.helper.FormServiceHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessTemplate;

public class SysTemplateServiceImpl {
    /**
     * The checks run in save, query, delete order and any other parameter type ends in a
     * RestApiException; the unchecked cast to RestApiServiceData<R> relies on the caller expecting
     * the result type of the matching handler.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            TemplateServiceSaveImpl saveService = new TemplateServiceSaveImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        }
        if (param instanceof RestApiQueryParam) {
            TemplateServiceQueryImpl queryService = new TemplateServiceQueryImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        }
        if (param instanceof RestApiDeleteParam) {
            TemplateServiceDeleteImpl deleteService = new TemplateServiceDeleteImpl();
            return (RestApiServiceData<R>) deleteService.execute((RestApiDeleteParam) param);
        }
        throw new RestApiException("请求不支持");
    }
    private static final Log log = LogFactory.getLog(SysTemplateServiceImpl.class);


    /**
     * Query-string key read and removed by the query handler; only the value "1" narrows the
     * results to templates created by the current user.
     */
    private static final String TEMPLATE_FILTER = "template_filter";
    public static class TemplateServiceSaveImpl implements SaveRestApiService {
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam restApiSaveParam) {
            // The measured time covers every row's save, not a single row.
            long startTime = System.currentTimeMillis();
            List<RestApiSaveItemData> saveItemDatas = new ArrayList<>(10);
            for (Map<String, Object> dataMap : restApiSaveParam.getDataList()) {
                RestApiSaveItemData saveItemData = new RestApiSaveItemData();
                // Each map is saved on its own, so one failing row is recorded and the loop
                // carries on with the remaining maps.
                try {
                    NoCodeTemplateUtil.saveTemplate(dataMap);
                } catch (Exception e) {
                    log.error(e.getMessage());
                    RestApiSaveRowErrorData errorData = new RestApiSaveRowErrorData();
                    errorData.setRowMsg(Collections.singleton(e.getMessage()));
                    saveItemData.setErrors(Collections.singletonList(errorData));
                    saveItemDatas.add(saveItemData);
                    continue;
                }
                saveItemData.setBillStatus(true);
                saveItemDatas.add(saveItemData);
            }
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(saveItemDatas);
            long modelTimeCost = System.currentTimeMillis() - startTime;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);
            // One failed row turns the whole call into a DATA_INVALID failure while still
            // returning every row's result; for example, 3 maps with 1 failure give ofFalse with 3
            // items, 2 of them flagged true. An empty data list passes allMatch and returns
            // ofTrue.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            } else {
                return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "操作失败",
                        response, modelTimeCost);
            }

        }
    }



    public static class TemplateServiceDeleteImpl implements DeleteRestApiService {
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            // Deletion refuses to run when the request yields no filter conditions.
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.LoadKDString("删除操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            long start = System.currentTimeMillis();
            // Keys are resolved against the request's form id with Integer.MAX_VALUE as the limit,
            // but the templates themselves are loaded from bos_nocode_templateconfig below.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除");
            }
            // A result size equal to the limit is treated as possibly cut off, so the request is
            // rejected instead of deleting a partial set.
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager.LoadKDString("要删除的数据超过最大值 %i, 请修改删除条件", "DeleteApiServiceImpl_1"), Integer.MAX_VALUE);
            }
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
            // The current user id is compared with each template's creator; only matching
            // templates are deleted.
            final long uid = RequestContext.get().getCurrUserId();
            QFilter filter = new QFilter("id", QCP.in,pkIds);
            final String fields="id,type,creator,appid,formid";
            // Only the fields needed for the creator check, the type switch and the cleanup of the
            // form or app are loaded.
            DynamicObject[] templates = BusinessDataServiceHelper.load("bos_nocode_templateconfig", fields, new QFilter[]{filter});
            for(DynamicObject dy:templates){
                RestBaseFilterItemData data=new RestBaseFilterItemData();
                resultsData.add(data);
                // The creator can arrive either as a loaded reference object or as a raw Long id,
                // and both are reduced to a long before comparing.
                Object creator = dy.get("creator");
                long cid;
                if(creator instanceof DynamicObject){
                    cid=((DynamicObject)creator).getLong("id");
                }else{
                    cid=((Long)creator);
                }
                // A template created by someone else is reported as failed and left untouched, and
                // the loop moves on.
                if(cid!=uid){
                    data.getErrors().add("非创建人不可删除模板");
                    data.setBillStatus(false);
                    continue;
                }
                String formId = dy.getString("formid");
                String appid = dy.getString("appid");
                try {
                    String type=dy.getString("type");
                    // Type "0" removes the form behind the template and type "1" removes the app
                    // and its workflow templates; any other type removes only the template record
                    // and its bindings. A null type throws inside the try and is recorded as this
                    // template's failure.
                    switch (type){
                        case "0":
                            FormServiceHelper.deleteForm(null,formId);
                            break;
                        case "1":
                            AppServiceHelper.deleteApp(appid);
                            //如果是业务模板，同时删除工作流模板
                            delWorkFlowTemplates(appid);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                    data.getErrors().add(e.getMessage());
                    data.setBillStatus(false);
                    continue;
                }
                Object templateId=dy.get("id");
                // The template record is deleted only after its form or app was removed, and then
                // the user and org binding rows that point at it through templateid.
                DeleteServiceHelper.delete(dy.getDataEntityType(), new Object[]{templateId});
                QFilter filter1=new QFilter("templateid",QCP.equals,templateId);
                //顺便把 bos_nocode_tpl_org bos_nocode_tpl_user 一起删了
                DeleteServiceHelper.delete("bos_nocode_tpl_org", new QFilter[]{filter1});
                DeleteServiceHelper.delete("bos_nocode_tpl_user", new QFilter[]{filter1});
                data.setBillStatus(true);
            }
            long end = System.currentTimeMillis();
            RestApiDeleteResult result = new RestApiDeleteResult();
            // Success and fail counts come from the loaded templates, while the total is the
            // number of matched keys, so the two can differ when some keys load no template.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            // The call reports success only when every loaded template was deleted; when no
            // template loads, allMatch is true.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);
        }

        /**
         * Collects the ids of all workflow process templates for the app and deletes them in one
         * call, skipping the call when there are none; a failure is only logged, so the app
         * deletion still counts as successful.
         */
        private void delWorkFlowTemplates(String appid) {
            List<ProcessTemplate> templates=NoCodeWorkflowServiceHelper.getProcessTemplatesByAppId(appid);
            List<Long> templateIds = templates.stream().map(ProcessTemplate::getId).collect(Collectors.toList());
            if(!templateIds.isEmpty()){
                try {
                    NoCodeWorkflowServiceHelper.deleteProcessTemplates(templateIds);
                }catch (Exception e){
                    log.error(e);
                }
            }
        }
    }



    public static class TemplateServiceQueryImpl implements QueryRestApiService {
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // The filter key is removed from the query string before FilterUtil.getQFilters runs,
            // so it is not turned into a field condition there.
            String templateFilter = param.getRequest().getHttpQueryString().remove(TEMPLATE_FILTER);
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            //我的模板
            if(Objects.equals(templateFilter,"1")){
                //添加过滤条件
                QFilter myCreateFilter=new QFilter("creator",QCP.equals,RequestContext.get().getCurrUserId());
                // The creator condition is appended to the request filters, and the same array
                // drives both the page load and the total count.
                filters = ArrayUtils.add(filters, myCreateFilter);
            }
            // Default fields apply only when the request gives no select list; a non-empty select
            // replaces them entirely.
            String selectFields = "id,name,desc,image,appid,formid,creator,type,domains,trades,icon,org,tag,frequency,createdate";
            if (param.getSelect() != null && !param.getSelect().isEmpty()) {
                selectFields = String.join(",", param.getSelect());
            }
            // The set removes duplicate field names, and row keys follow its iteration order
            // rather than the requested order.
            String[] splitFields = selectFields.split(",");
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);
            String orderBy = param.getOrder_by();
            // Without an explicit order the newest templates come first.
            if (StringUtils.isBlank(orderBy)) {
                orderBy = "createdate desc";
            }
            // domains, trades and creator are read for every row below, so they are loaded even
            // when the select list leaves them out.
            Set<String> loadSet = new HashSet<>(selectSet);
            Collections.addAll(loadSet, "domains", "trades", "creator");
            RestApiQueryResult result = new RestApiQueryResult();
            long startTime = System.currentTimeMillis();
            // Only the requested page is loaded; the page number is one-based.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_nocode_templateconfig", String.join(",", loadSet),
                    filters, orderBy, param.getPage_no() - 1, param.getPage_size());
            long endTime = System.currentTimeMillis();
            long uid = RequestContext.get().getCurrUserId();
            List<Map<String, Object>> rows = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject dy : dynamicObjects) {
                LinkedHashMap<String, Object> row = new LinkedHashMap<>();
                rows.add(row);
                // Selected fields are copied raw first; domains, trades and creator are then
                // overwritten with simplified maps, so those keys and edit are present in every
                // row even when the select list leaves them out.
                for (String s : selectSet) {
                    row.put(s, dy.get(s));
                }
                // Each domain entry is reduced to the id and name of its fbasedataid reference;
                // trades below follow the same shape.
                List<Map<String, Object>> domains = dy.getDynamicObjectCollection("domains").stream().map(dynamicObject -> {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("id", dynamicObject.getDynamicObject("fbasedataid").get("id"));
                    map.put("name", dynamicObject.getDynamicObject("fbasedataid").get("name"));
                    return map;
                }).collect(Collectors.toList());
                List<Map<String, Object>> trades = dy.getDynamicObjectCollection("trades").stream().map(dynamicObject -> {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("id", dynamicObject.getDynamicObject("fbasedataid").get("id"));
                    map.put("name", dynamicObject.getDynamicObject("fbasedataid").get("name"));
                    return map;
                }).collect(Collectors.toList());
                row.put("domains", domains);
                row.put("trades", trades);
                // creator 创建者
                DynamicObject creator = dy.getDynamicObject("creator");
                Map<String, Object> c = new HashMap<>();
                c.put("name", creator.getLocaleString("name").getLocaleValue());
                c.put("id", creator.get("id"));
                c.put("number", creator.get("number"));
                row.put("creator", c);
                // 是否编辑
                row.put("edit", dy.getDynamicObject("creator").getLong("id") == uid);
            }
            // 获取扩展信息
            getExtra(dynamicObjects, rows);
            // 查询总数
            result.setRows(rows);
            try {
                // The total is counted in a separate query using the same filters without paging,
                // counting distinct ids; the data set is closed even if counting throws.
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_nocode_templateconfig", "id", filters, null);
                int totalCount;
                try {
                    totalCount = dataSet.count("id", true);
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
                result.setTotalCount(totalCount);
                // The page is last when it came back short or when pages so far reach the total;
                // for example, page_no 3 with page_size 20 and 60 matches gives 60 >= 60, so
                // lastPage is true.
                result.setLastPage(result.getRows().size() < param.getPage_size() || (param.getPage_no() * param.getPage_size()) >= totalCount);
            } catch (Exception e) {
                // When counting fails the total stays unset, lastPage falls back to the short-page
                // check, and the query still returns success.
                result.setLastPage(result.getRows().size() < param.getPage_size());
                log.error("查询总数报错", new RestApiException(e));
            }
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            // The reported time covers only the page load, not the reshaping or the count query.
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * @param dynamicObjects  模板信息
         * @param rows 查询结果
         * 获取模板绑定的人员与组织
         */
        private void getExtra(DynamicObject[] dynamicObjects, List<Map<String, Object>> rows) {
            // Binding rows for all templates on the page are loaded in two batch queries, grouped
            // into user and org id lists per template, and their names resolved through cached
            // loads before being attached to the rows.
            Set<Long> tids = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] users = BusinessDataServiceHelper.load("bos_nocode_tpl_user", "templateid,userid", new QFilter[]{new QFilter("templateid", QCP.in, tids)});
            Map<Long, List<Long>> userMap = new HashMap<>();
            for (DynamicObject user : users) {
                List<Long> list = userMap.computeIfAbsent(user.getLong("templateid"), s -> new ArrayList<>());
                list.add(user.getLong("userid"));
            }
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_nocode_tpl_org", "templateid,orgid", new QFilter[]{new QFilter("templateid", QCP.in, tids)});
            Map<Long, List<Long>> orgMap = new HashMap<>();
            for (DynamicObject org : orgs) {
                List<Long> list = orgMap.computeIfAbsent(org.getLong("templateid"), s -> new ArrayList<>());
                list.add(org.getLong("orgid"));
            }
            // Each user id is looked up once even if bound to several templates, and the name
            // lookup is skipped entirely when there are no bindings.
            Set<Long> uids = userMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            // name
            Map<Long, String> userNames = new HashMap<>();
            if (!uids.isEmpty()) {
                QFilter[] f = new QFilter[]{new QFilter("id", QCP.in, uids)};
                Map<Object, DynamicObject> us = BusinessDataServiceHelper.loadFromCache("bos_user", "name", f);
                for (Map.Entry<Object, DynamicObject> entry : us.entrySet()) {
                    userNames.put((Long) entry.getKey(), entry.getValue().getString("name"));
                }
            }
            Set<Long> oids = orgMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            Map<Long, String> orgNames = new HashMap<>();
            if (!oids.isEmpty()) {
                QFilter[] f = new QFilter[]{new QFilter("id", QCP.in, oids)};
                Map<Object, DynamicObject> os = BusinessDataServiceHelper.loadFromCache("bos_org", "name", f);
                for (Map.Entry<Object, DynamicObject> entry : os.entrySet()) {
                    orgNames.put((Long) entry.getKey(), entry.getValue().getString("name"));
                }
            }
            for (Map<String, Object> row : rows) {
                // Rows are matched by their id value, which is present only if the select list
                // included id; templates without bindings get no users or orgs key at all rather
                // than an empty list.
                Long id = (Long) row.get("id");
                if (userMap.containsKey(id)) {
                    List<Long> us = userMap.get(id);
                    ArrayList<Map<String, Object>> ul = new ArrayList<>();
                    for (Long u : us) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("id", u);
                        // A user id missing from the cached load gets a null name; orgs below are
                        // handled the same way.
                        map.put("name", userNames.get(u));
                        ul.add(map);
                    }
                    row.put("users", ul);
                }
                if (orgMap.containsKey(id)) {
                    List<Long> os = orgMap.get(id);
                    ArrayList<Map<String, Object>> ol = new ArrayList<>();
                    for (Long o : os) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("id", o);
                        map.put("name", orgNames.get(o));
                        ol.add(map);
                    }
                    row.put("orgs", ol);
                }
            }
        }
    }

}
