/*
 * Answers the no-code list query REST call. System handlers, field statistics and sub-entry
 * queries each get the first chance to answer, and any of them can return the whole response.
 * Otherwise execute checks view permission unless the request comes through a share, then builds
 * the select set. It combines the request, saved-schema and data-permission filters, loads one
 * page of records and puts any selected records ahead of it. The rows are serialized to maps and
 * returned with a total count and a last-page flag. The saved-schema filters are built once and
 * given to the statistics and entry handlers as well as the main query.
 */
package kd.bos.nocode.restapi.service.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.ComparatorUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.statistics.FieldStatisticsService;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.springframework.util.StopWatch;

/**
 * 查询实现类
 */
public class QueryRestApiServiceImpl implements QueryRestApiService {

    private static final Log LOG = LogFactory.getLog(QueryRestApiServiceImpl.class);

    /**
     * Shared static instance, used here only to read the filter rows saved under a list schema.
     */
    private static final ListSchemaService LIST_SCHEMA_SERVICE = ListSchemaService.create();


    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        // Each handler returns a Pair whose key is TRUE once it has produced the full response;
        // its value is then returned unchanged.
        Pair<Boolean,RestApiServiceData<RestApiQueryResult>> sysHandle = SysServiceHelpHandle.sysCustomHandle(param);
        if (Boolean.TRUE.equals(sysHandle.getKey())) {
            return sysHandle.getValue();
        }
        String formId = param.getFormId();
        String appId = param.getAppNumber();
        // 分享访问不需要权限校验
        boolean share = NoCodePermHelper.isShare(null, null, param.getShareId());
        if (!share) {
            try {
                NoCodePermHelper.verifyFuncPermPassTemp(FuncPermItemEnum.view, appId, formId);
            } catch (Exception e) {
                // A permission failure comes back as a failed result with bad-request status and
                // the caught exception, not as a thrown error.
                return new RestApiServiceData<>(false,new RestApiResponse<>(),
                        0L, RestApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),"无表单权限",e);
            }
        }
        // schemaId => scheme => 追加scheme中保存的filterRows（字段统计、子单据体查询同样追加）
        List<QFilter> schemaFilters = new ArrayList<>();
        String schemaId = param.getRequest().getHttpQueryString().get("schemaId");
        if (StringUtils.isNotEmpty(schemaId)) {
            // schemaId must be numeric, because Long.parseLong throws NumberFormatException on any
            // other text.
            List<Map<String, Object>> filterRows = LIST_SCHEMA_SERVICE.getFilterRows(Long.parseLong(schemaId));
            if (!filterRows.isEmpty()) {
                String s = ListFilterConfigUtils.buildFilter(filterRows, formId);
                schemaFilters.addAll(Arrays.asList(FilterUtil.getQFilters(formId, s)));
            }
        }
        // 字段统计功能,SUM,AVG,COUNT等
        Pair<Boolean,RestApiServiceData<RestApiQueryResult>> statHandle = new FieldStatisticsService().handle(param, schemaFilters);
        if (Boolean.TRUE.equals(statHandle.getKey())) {
            return statHandle.getValue();
        }

        // 子单据体查询, 把子单据体作为主单据查询。 该方法独立管理
        Pair<Boolean,RestApiServiceData<RestApiQueryResult>> entryHandle = new EntryQueryService().handle(param, schemaFilters);
        if (Boolean.TRUE.equals(entryHandle.getKey())) {
            return entryHandle.getValue();
        }
        LOG.info("nocode QueryRestApiServiceImpl execute begin");

        // With no select given, the field keys come from the comma-separated displayProperty
        // parameter, so "name,number" yields [name, number] for sureSelectSet.
        if (StringUtils.isBlank(param.getSelect())) {
            List<String> fieldKeys = new ArrayList<>();
            String displayProperty = param.getRequest().getHttpQueryString().get("displayProperty");
            if (StringUtils.isNotBlank(displayProperty)) {
                String[] fields = displayProperty.split(",");
                for (String field : fields) {
                    fieldKeys.add(field);
                }
            }
            Set<String> selectSet = ListConfigUtils.sureSelectSet(formId, fieldKeys);
            param.setSelect(selectSet);
        }
        if (!share) {
            Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(appId, formId);
            // Date-range columns follow their base field, so "due_startdate" or "due_enddate" is
            // removed when "due" is in the no-view set.
            param.getSelect().removeIf(selectField -> {
                if (selectField.endsWith("_startdate")) {
                    return hides.contains(selectField.replace("_startdate",""));
                }
                if (selectField.endsWith("_enddate")) {
                    return hides.contains(selectField.replace("_enddate",""));
                }
                return hides.contains(selectField);
            });
        }

        // This derived set, not the raw select, drives filtering, loading and serialization below.
        Set<String> newSelectSet = ComparatorUtil.getSelect(param.getSelect());

        // filter
        Pair<Boolean,QFilter[]> qFilterPair =  FilterUtil.getQFilters(param, newSelectSet);
        QFilter[] filterArray = qFilterPair.getValue();
        List<QFilter> totalFilters = Arrays.stream(filterArray).collect(Collectors.toList());

        totalFilters.addAll(schemaFilters);

        // 添加权限过滤器
        List<QFilter> permFilters = null;
        // Shares and apps in the query-template list get no data-permission filters, and
        // permFilters then stays null.
        if (!share && !NcEntityTypeUtil.queryTemplateAppIds().contains(appId)) {
            permFilters = NoCodePermHelper.getDataPermFilters(appId, formId);
            if (permFilters != null && !permFilters.isEmpty()) {
                totalFilters.addAll(permFilters);
                LOG.info("权限过滤器filter={}", Arrays.toString(permFilters.toArray()));
            }
        }

        QFilter[] filters  = totalFilters.toArray(new QFilter[totalFilters.size()]);
        LOG.info("去掉null之前，过滤器filter={}", Arrays.toString(filters));
        // Null entries from any filter source are dropped before the array reaches the load and
        // count queries.
        filters = Arrays.stream(filters).filter(Objects::nonNull).toArray(QFilter[]::new);
        LOG.info("去掉null之后，过滤器filter={}",Arrays.toString(filters));

        RestApiQueryResult result = new RestApiQueryResult();

        long startTime = System.currentTimeMillis();
        boolean filterHasEntry = qFilterPair.getKey();
        String orderBy = param.getOrder_by();
        // Without an explicit order, rows come back by descending id.
        if(StringUtils.isEmpty(orderBy)){
            orderBy = "id desc";
        }
        // For the admin-org forms, "parent" in the order text is rewritten, e.g. "parent asc"
        // becomes "structure.viewparent.name asc".
        orderBy = handleParentOrg(formId, orderBy);
        DynamicObject[] dynamicObjects;
        // Entry-aware filters go through QueryApiUtil with the request parameters; otherwise
        // records load directly with the combined filters, order and paging.
        if (filterHasEntry) {
            dynamicObjects = QueryApiUtil.query(param).toArray(new DynamicObject[0]);
        }else {
            String selectFields = String.join(",",newSelectSet);
            // The load takes a zero-based page index while page_no starts at 1, so page_no 1
            // becomes index 0.
            dynamicObjects = BusinessDataServiceHelper.load(formId,selectFields,filters, orderBy,param.getPage_no() -1,param.getPage_size());
        }
        if (!param.getSelectedIds().isEmpty()) {
            // Selected records are placed ahead of the page rows; a selected record on this page is
            // listed once, among them.
            dynamicObjects = appendSelectedObjs(dynamicObjects, formId, newSelectSet, param, permFilters);
        }
        // endTime is taken after the selected records are added, so the logged query time includes
        // that second load.
        long endTime = System.currentTimeMillis();
        LOG.info("nocode QueryRestApiServiceImpl execute query data:" + (endTime - startTime));
        final List<Map<String, Object>> rows;
        // Two output shapes: DynamicObject serialization over the selected sub-entity type, or
        // column-based maps rooted at "$".
        if (param.isDyObjResult()) {
            // 按DynamicObject结构序列化
            rows=DynamicObjectUtil.serializeToMap(dynamicObjects, EntityMetadataCache.getSubDataEntityType(formId, newSelectSet));
        } else {
            rows=PropertyHandleUtil.toMapListRootByColumn(formId, "$", dynamicObjects, newSelectSet)   ;
        }
        // For bos_adminorg the parent column is filled with the superior org's name when parent
        // was selected.
        if ("bos_adminorg".equalsIgnoreCase(formId) && newSelectSet.contains("parent")) {
            addParentField(rows);
        }
        long serializeEndTime = System.currentTimeMillis();
        LOG.info("nocode QueryRestApiServiceImpl execute serializeToMap:" + (serializeEndTime - endTime));
        // A null result becomes an empty list, so getRows().size() in the paging check below
        // works.
        if(rows == null){
            result.setRows(Collections.emptyList());
        }else{
            result.setRows(rows);
        }

        StopWatch stopWatch = new StopWatch(UUID.randomUUID().toString());
        stopWatch.start("执行queryDataSet");
        // The total comes from a separate id-only query with the same filters but no paging, so it
        // counts all matches, not just this page.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),formId,"id", filters, null)) {
            stopWatch.stop();
            stopWatch.start("开始count");
            int totalCount = dataSet.count("id", true);
            stopWatch.stop();
            result.setTotalCount(totalCount);
            // The last-page flag is true when fewer rows than page_size came back or the pages so
            // far cover the total. For example, page_no 3 with page_size 20 and a total of 55
            // gives 60 >= 55.
            result.setLastPage(result.getRows().size()<param.getPage_size()||param.getPage_no()*param.getPage_size()>= totalCount);
        } catch (Exception e) {
            //查询总数报错
            result.setLastPage(result.getRows().size() < param.getPage_size());
            LOG.error("查询总数报错", new RestApiException(e));
        }
        LOG.info("耗时统计信息：{}", stopWatch.prettyPrint());


        result.setPageNo(param.getPage_no());
        result.setPageSize(param.getPage_size());
        long setTotalEndTime = System.currentTimeMillis();
        LOG.info("nocode QueryRestApiServiceImpl execute setTotalCount:" + (setTotalEndTime - serializeEndTime));
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        LOG.info("nocode QueryRestApiServiceImpl execute end");
        // The reported times span the start of the load to the end of the selected-record append.
        return RestApiServiceData.ofTrue(response,startTime,endTime);
    }

    private String handleParentOrg(String formId, String orderBy) {
        // Only these two form ids get the rewrite, and replace changes every occurrence of
        // "parent" in the order text.
        if (formId.equals("bos_adminorg") || formId.equals("PKJP6FA0=V1")) {
            orderBy = orderBy.replace("parent", "structure.viewparent.name");
        }
        return orderBy;
    }

    /**
     * Loads the selected ids under the page's permission filters and returns them first, followed
     * by the page rows not among them. For example, page [5,4,3] with selected [4,9] gives 4 and 9
     * in load order, then 5 and 3.
     */
    private DynamicObject[] appendSelectedObjs(DynamicObject[] dynamicObjects, String formId, Set<String> newSelectSet, RestApiQueryParam param,
                                               List<QFilter> permFilters) {
        //append selectedids
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        // The key name falls back to "id" when the entity declares no primary key.
        String pkName = "id";
        if(entityType.getPrimaryKey() != null){
            pkName = entityType.getPrimaryKey().getName();
        }

        Object[] selectedPks = new Object[param.getSelectedIds().size()];
        for (int i = 0; i < param.getSelectedIds().size(); i++) {
            // Request ids are converted to the entity's key type so the "in" filter compares like
            // with like.
            selectedPks[i] = NcEntityTypeUtil.convertPKValueType(entityType,param.getSelectedIds().get(i));
        }
        QFilter idsQFilter = new QFilter(pkName, "in", selectedPks);
        // Selected records get the data permission filters of the page rows, so an id outside the
        // user's data scope loads nothing.
        List<QFilter> selectedFilters = new ArrayList<>(Collections.singletonList(idsQFilter));
        if (permFilters != null) {
            permFilters.stream().filter(Objects::nonNull).forEach(selectedFilters::add);
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(formId, String.join(",", newSelectSet), selectedFilters.toArray(new QFilter[0]));
        List<DynamicObject> listDyn = new ArrayList<>(dynamicObjects.length + objs.length);
        // Page rows are matched against the loaded selected records by primary key value, so an id
        // selected but filtered out by permissions keeps its page row.
        Set<Object> objPks = Arrays.stream(objs).map(DynamicObject::getPkValue).collect(Collectors.toSet());
        listDyn.addAll(Arrays.asList(objs));
        Arrays.stream(dynamicObjects).filter(obj -> !objPks.contains(obj.getPkValue())).forEach(listDyn::add);
        return listDyn.toArray(new DynamicObject[listDyn.size()]);
    }


    /**
     * Runs the lookup for every row, so each row costs one or two org service calls.
     */
    private void addParentField(List<Map<String, Object>> rows) {
        rows.forEach(this::addParentField);
    }

    private void addParentField(Map<String, Object> row) {
        // The row must carry a numeric id; a missing id becomes the text "null", and parseLong
        // then throws.
        Long id = Long.parseLong(String.valueOf(row.get("id")));
        // 获取直接上级
        Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg("01", Collections.singletonList(id));
        Long parentId = directSuperiorOrg.get(id);
        Map<String, Object> parent = new HashMap<>(2);
        // A null or zero parent id means no direct superior, and the name stays empty.
        if (!Objects.isNull(parentId) && parentId != 0) {
            Map<String, Object> parentProperties = OrgUnitServiceHelper.getOrgProperty(parentId, Lists.newArrayList("name"));
            String name = "";
            // An empty property map from the org service also leaves the name empty rather than
            // failing.
            if (MapUtils.isEmpty(parentProperties)) {
                name = "";
            } else {
                // The name property is read as an ILocaleString and reduced to its value for the
                // current locale.
                name = ((ILocaleString)parentProperties.get("name")).getLocaleValue();
            }
            parent.put("id", parentId);
            parent.put("name", name);
        } else {
            parent.put("id", parentId);
            parent.put("name", "");
        }

        // Only the name is written back, replacing the row's parent column with the superior's
        // display name.
        row.put("parent", parent.get("name"));
    }

}
