/*
 * Serves REST requests about list row filters: reading which filter columns and compare types a
 * form offers, building filter strings from filter rows, and grouping a form's data by one field
 * for an enum-style picker. handle dispatches query parameters to the nested query service; save
 * parameters are routed by query-string flags to enum data, filter building or the save service.
 * The query side reads rows from the request data and, in the runtime list-schema case, also the
 * active schema's rows from the shared static ListSchemaService. Group statistics combine those
 * rows with search text and permission filters. The save side validates each data item's rows and
 * returns one built filter string per item in the result's extra map.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeAttachmentUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeImageUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.ext.metadata.entity.filter.CompareGroupMapper;
import kd.bos.nocode.ext.metadata.entity.filter.CompareTypeDto;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.ListFilterRequestBO;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.handler.GroupStatHandler;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description:查询列表行过滤配置
 */
public class SysFilterConfigServiceImpl {

    private final static Log log = LogFactory.getLog(SysFilterConfigServiceImpl.class);

    /**
     * Suffix appended to an attachment field name so filters and group statistics address the
     * attachment's base data name, e.g. "attach" becomes "attach.fbasedataid.name".
     */
    public static final String FBASEDATAID_NAME = ".fbasedataid.name";

    /**
     * One ListSchemaService, created when the class loads and shared by every request; it resolves
     * a user's active schema for a form and that schema's filter rows.
     */
    public static final ListSchemaService LIST_SCHEMA_SERVICE = ListSchemaService.create();

    /**
     * Dispatch is by the runtime type of param, and the query type is checked first; any other
     * parameter type ends in a RestApiException. The casts to R are unchecked, so callers must
     * expect the result type of the branch they hit.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        log.info("请求参数：{}", param);
        if (param instanceof RestApiQueryParam) {
            SysFilterConfigServiceQueryImpl queryService = new SysFilterConfigServiceQueryImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else {
            if (param instanceof RestApiSaveParam) {
                return handleSaveParam((RestApiSaveParam) param);
            }
            throw new RestApiException("请求不支持");
        }
    }

    /**
     * The flags come from the HTTP query string. getEnumData is tested before getFilter, so it
     * wins when both are "true"; any value other than "true" (ignoring case) counts as false. When
     * neither is set, the request is a real save handled by SysFilterConfigServiceSaveImpl.
     */
    private <R> RestApiServiceData<R> handleSaveParam(RestApiSaveParam param) {
        if (Boolean.parseBoolean(param.getRequest().getHttpQueryString().get("getEnumData"))) {
            SysFilterConfigServiceQueryImpl sysFilterConfigServiceQuery = new SysFilterConfigServiceQueryImpl();
            return (RestApiServiceData<R>) sysFilterConfigServiceQuery.getEnumData(param);
        } else if (Boolean.parseBoolean(param.getRequest().getHttpQueryString().get("getFilter"))) {
            SysFilterConfigServiceQueryImpl sysFilterConfigServiceQuery = new SysFilterConfigServiceQueryImpl();
            return (RestApiServiceData<R>) sysFilterConfigServiceQuery.getFilter(param);
        } else {
            SysFilterConfigServiceSaveImpl sysFilterConfigServiceSave = new SysFilterConfigServiceSaveImpl();
            return (RestApiServiceData<R>) sysFilterConfigServiceSave.execute(param);
        }
    }

    /**
     * 是否存在表头字段
     *
     * @param requestBO
     * @return
     */
    public static boolean existHeadField(ListFilterRequestBO requestBO) {
        // Decides whether the query service takes the head-field path (one field's compare types
        // plus group counts) instead of returning every filter column.
        return StringUtils.isNotBlank(requestBO.getHeadField());
    }

    /**
     * 从ListSchema中获取已配置的过滤行
     *
     * @param requestBO
     * @return
     */
    public static List<Map<String, Object>> getConfiguredFilterItems(ListFilterRequestBO requestBO) {
        // Looks up the active schema for the request's user and form, then reads that schema's
        // filter rows. The map must hold a Long under "id": the cast to long unboxes it and throws
        // if the entry is absent or of another type.
        Map<String, Object> activeSchema = LIST_SCHEMA_SERVICE.getActiveSchema(requestBO.getUserId(), requestBO.getFormId());
        long schemaId = (long) activeSchema.get("id");
        return LIST_SCHEMA_SERVICE.getFilterRows(schemaId);
    }

    /**
     * Read-side service: answers compare-type lookups, filter-column listings, head-field filter
     * information, enum group data and plain filter building.
     */
    public static class SysFilterConfigServiceQueryImpl implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // The compare-type lookup needs no form, so it returns before the request BO is built
            // from the parameters.
            if (Boolean.parseBoolean(param.getRequest().getHttpQueryString().get("getCompareTypes"))) {
                return getCompareTypes();
            }

            ListFilterRequestBO requestBO = ListFilterRequestBO.build(param);
            // 是否存在表头过滤字段
            boolean existHeadField = existHeadField(requestBO);
            // With a head field the answer concerns that single field, so the general column
            // listing below is skipped entirely.
            if (existHeadField) {
                return getHeadFieldFilterInfo(requestBO, param);
            }

            long startTime = System.currentTimeMillis();
            MainEntityType dt = EntityMetadataCache.getDataEntityType(requestBO.getFormId());

            //1.获取支持的过滤字段和比较类型
            List<Map<String, Object>> filterColumns = ListFilterConfigUtils.getFilterColumns(dt);
            //2.已配置的过滤行(此处为空)
            List<Map<String, Object>> configuredFilterItems = new ArrayList<>(0);
            //3.根据过滤行构造filter sql
            String filterStr = ListFilterConfigUtils.buildFilter(configuredFilterItems, requestBO.getFormId());
            // The configured rows are always empty on this path, so filterStr is whatever
            // buildFilter yields for no rows. It is still wrapped in a one-element list under
            // "filters", and the three keys become the single row of the response.
            Map<String, Object> resultMap = new HashMap<>(3);

            resultMap.put("listFilterConfig", filterColumns);
            resultMap.put("filters", Lists.newArrayList(filterStr));
            resultMap.put("configuredFilterItems", configuredFilterItems);

            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(resultMap), startTime, endTime);
        }

        /**
         * 一体化-配置过滤用
         *
         * @return
         */
        private RestApiServiceData<RestApiQueryResult> getCompareTypes() {
            long startTime = System.currentTimeMillis();

            // The mapper's result is merged by field type; addTypeForWf adds the per-type keys
            // that a field-configuration client needs, so the returned map must be mutable.
            Map<String, Object> compareTypes = CompareGroupMapper.getCompareTypesForQueryResult();
            addTypeForWf(compareTypes);

            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(compareTypes), startTime, endTime);
        }


        /**
         * CompareGroupMapper.getCompareTypesForQueryResult()
         * 返回的结果根据字段类型进行了合并
         * 一体化-字段配置需要知道字段类型所以需要扩充返回结果
         *
         * @param compareTypes
         */
        private void addTypeForWf(Map<String, Object> compareTypes) {
            // Each key maps to the lower-cased simple class name of a representative field class,
            // e.g. "text" maps to "nocodetextfield". "refbill" and "pk" both map to the
            // multi-reference bill field class. put overwrites any entry the mapper already had
            // under the same key.
            compareTypes.put("text", NoCodeTextField.class.getSimpleName().toLowerCase());
            compareTypes.put("number", NoCodeDecimalField.class.getSimpleName().toLowerCase());
            compareTypes.put("date", NoCodeDateField.class.getSimpleName().toLowerCase());
            compareTypes.put("refbill", NoCodeMulRefBillField.class.getSimpleName().toLowerCase());
            // 自由列表 创建者匹配类型, 都会被合并成NoCodeCreateField #user了
            compareTypes.put("user", NoCodeCreatorField.class.getSimpleName().toLowerCase());
            compareTypes.put("pk", NoCodeMulRefBillField.class.getSimpleName().toLowerCase());
            compareTypes.put("org", OrgField.class.getSimpleName().toLowerCase());
            compareTypes.put("combo", ComboField.class.getSimpleName().toLowerCase());
            compareTypes.put("image", NoCodeImageUploadField.class.getSimpleName().toLowerCase());
            compareTypes.put("attachment", NoCodeAttachmentUploadField.class.getSimpleName().toLowerCase());
        }

        /**
         * 获取表头字段过滤条件
         *
         * @param requestBO 列表过滤请求BO
         * @param param     请求参数
         * @return 查询列过滤配置
         */
        private RestApiServiceData<RestApiQueryResult> getHeadFieldFilterInfo(ListFilterRequestBO requestBO, RestApiQueryParam param) {
            // Builds a three-part answer for one head field: its filter column with compare types,
            // the configured rows that target it, and group counts of its values.
            long startTime = System.currentTimeMillis();

            // 运行时场景, 直接从ListSchemaService里获取当前方案的过滤行
            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            // Only when the list-schema flag is set and env equals the runtime code are the active
            // schema's rows loaded, using the current user from RequestContext. They replace any
            // "defaultFilterRows" sent in the request, so the request data must be a mutable Map.
            if (Boolean.parseBoolean(httpQueryString.get("fromListSchema"))
                    && Objects.equals(NoCodeEnvironmentEnum.RUNTIME.getCode(), httpQueryString.get("env"))) {
                String formId = requestBO.getFormId();
                final long activeSchemaId = LIST_SCHEMA_SERVICE.getActiveSchemaId(RequestContext.get().getCurrUserId(), formId);
                List<Map<String, Object>> filterRows = LIST_SCHEMA_SERVICE.getFilterRows(activeSchemaId);
                ((Map) param.getRequest().getData()).put("defaultFilterRows", filterRows);
            }

            //1.获取字段可选比较方式
            String headField = requestBO.getHeadField();
            String formId = requestBO.getFormId();
            MainEntityType dt = NcEntityTypeUtil.getDataEntityType(formId);
            IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, headField);
            Map<String, Object> filterColumn;
            // Attachment fields are looked up under the suffixed name. For the real form
            // bos_adminorg, the "parent" field is looked up under "structure.viewparent.name".
            // Every other field is looked up by its own name.
            if (property instanceof NoCodeAttachmentProp) {
                // 主体字段 附件字段类型 是一个 DynamicSimplePropertyType
                filterColumn = ListFilterConfigUtils.getFilterColumn(dt, headField + FBASEDATAID_NAME);
            } else if ("bos_adminorg".equalsIgnoreCase(NcEntityTypeUtil.getRealBillEntityNumber(formId)) && Objects.equals("parent", headField)) {
                // 上级组织
                filterColumn = ListFilterConfigUtils.getFilterColumn(dt, "structure.viewparent.name");
            } else {
                filterColumn = ListFilterConfigUtils.getFilterColumn(dt, headField);
            }

            // A field with no filter column still gets the same three keys, filled with empty
            // values, so clients can read the response shape unchanged.
            if (Objects.isNull(filterColumn)) {
                return returnEmptyFilterInfo(startTime);
            }

            List<CompareTypeDto> compareTypeDtoList = (List<CompareTypeDto>) filterColumn.get("compareTypes");
            // The enum-equal compare type is removed from the choices for this field. The column
            // map is updated in place with the filtered list.
            compareTypeDtoList = compareTypeDtoList.stream().filter(compareTypeDto -> !Objects.equals(CompareTypeEnum.ENUM_EQ.getId(), compareTypeDto.getId())).collect(Collectors.toList());
            filterColumn.put("compareTypes", compareTypeDtoList);

            // 2.获取已配置的过滤行(保存、查询)
            Map<String, Object> dataMap = (Map<String, Object>) param.getRequest().getData();
            // Rows are read from the request body under "filterRows"; either key being absent
            // gives an empty list. defaultFilterRows may hold the schema rows injected above.
            List<Map<String, Object>> configuredFilterItems = (List<Map<String, Object>>) dataMap.getOrDefault("filterRows", new ArrayList<>(0));
            List<Map<String, Object>> defaultFilterRows = (List<Map<String, Object>>) dataMap.getOrDefault("defaultFilterRows", new ArrayList<>(0));

            // The head field keeps the name the saved rows use (for bos_adminorg "parent", which the
            // group statistics resolve), so they match below.
            List<Map<String, Object>> headFieldConfiguredFilterItems;
            // Only rows whose fieldName equals the head field are echoed back; for attachments
            // that is the suffixed name, e.g. "attach.fbasedataid.name".
            if (property instanceof NoCodeAttachmentProp) {
                headFieldConfiguredFilterItems = configuredFilterItems.stream().filter(item -> Objects.equals(item.get("fieldName"), headField + FBASEDATAID_NAME)).collect(Collectors.toList());
            } else {
                headFieldConfiguredFilterItems = configuredFilterItems.stream().filter(item -> Objects.equals(item.get("fieldName"), headField)).collect(Collectors.toList());
            }

            Map<String, Object> configuredFilterMap = new HashMap<>(2);
            configuredFilterMap.put("items", headFieldConfiguredFilterItems);
            // This flag empties both the echoed items and the rows fed to the group statistics.
            // The default rows still apply to the counts.
            if (Boolean.parseBoolean(httpQueryString.get("ignoreConfiguredFilters"))) {
                configuredFilterMap.put("items", new ArrayList<>(0));
                configuredFilterItems = new ArrayList<>(0);
            }

            // 3.取分组信息
            List<Map<String, Object>> groupInfo = getGroupInfo(headField, requestBO, configuredFilterItems, defaultFilterRows);

            // The keys match returnEmptyFilterInfo, so both outcomes have the same shape.
            Map<String, Object> resultMap = new HashMap<>(3);

            resultMap.put("fieldFilterConfig", filterColumn);
            resultMap.put("configuredFilter", configuredFilterMap);
            resultMap.put("groupInfo", groupInfo);

            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(resultMap), startTime, endTime);
        }

        /**
         * Fallback answer for a head field that has no filter column: an empty config, empty
         * configured filter and no groups, timed from the caller's start.
         */
        @NotNull
        private RestApiServiceData<RestApiQueryResult> returnEmptyFilterInfo(long startTime) {
            Map<String, Object> resultMap = new HashMap<>(3);
            resultMap.put("fieldFilterConfig", new HashMap<>(0));
            resultMap.put("configuredFilter", new HashMap<>(0));
            resultMap.put("groupInfo", new ArrayList<>(0));

            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(resultMap), startTime, endTime);
        }

        /**
         * 去除等于本身的枚举操作选项
         * 枚举组件自己不会拿自己做过滤！
         */
        private List<Map<String, Object>> getFilterItemsWithoutEnumOp(List<Map<String, Object>> configuredFilterItems, String headField, String formId) {
            // The property is found by exact name on the main entity type. When it is an
            // attachment, the suffix is added so the comparison below matches the names the rows
            // use. The method returns a new list, so the caller can append to it without touching
            // the input. Example: head field "status" with rows (status, enum-equal), (status,
            // eq), (name, enum-equal) keeps the last two.
            MainEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
            DynamicProperty property = dt.getProperty(headField);
            if (property instanceof NoCodeAttachmentProp) {
                headField += FBASEDATAID_NAME;
            }
            List<Map<String, Object>> filterItemsWithoutEnumOp = new ArrayList<>(configuredFilterItems.size());
            for (Map<String, Object> row : configuredFilterItems) {
                String fieldName = (String) row.get("fieldName");
                String compareType = (String) row.get("compareType");
                if (!(Objects.equals(fieldName, headField) && Objects.equals(compareType, CompareTypeEnum.ENUM_EQ.getId()))) {
                    filterItemsWithoutEnumOp.add(row);
                }
            }
            return filterItemsWithoutEnumOp;
        }

        /**
         * @param fieldName             字段名
         * @param requestBO             请求配置
         * @param configuredFilterItems  配置的过滤行
         * @param defaultFilterItems    默认过滤行
         * @return 列分组统计
         */
        private List<Map<String, Object>> getGroupInfo(String fieldName, ListFilterRequestBO requestBO, List<Map<String, Object>> configuredFilterItems, List<Map<String, Object>> defaultFilterItems) {
            // Null or empty default rows become a fresh empty list, so the later addAll always has
            // a collection to add.
            if (CollectionUtils.isEmpty(defaultFilterItems)) {
                defaultFilterItems = new ArrayList<>(0);
            }
            String formId = requestBO.getFormId();
            String parentFieldName = fieldName;
            String originName = null;
            // A dotted name whose property belongs to a bill entity is grouped by its first
            // segment, with the second segment passed as the origin name. E.g. "entry.qty" gives
            // parent "entry" and origin "qty". Segments after the second are ignored. Names that
            // do not qualify keep the whole name and a null origin.
            if (fieldName.contains(".")) {
                // 【表头+字段】过滤，字段过滤时统计参数按表头
                MainEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
                DynamicProperty property = (DynamicProperty) NcEntityTypeUtil.findProperty(dt, fieldName);
                if (property != null && property.getParent() instanceof NoCodeBillEntityType) {
                    parentFieldName = fieldName.split("\\.")[0];
                    originName = fieldName.split("\\.")[1];
                }
            }
            // The grouped field's own enum-equal rows are dropped so its current selection does
            // not narrow its own counts. Default rows are then appended unfiltered before the
            // filter string is built.
            List<Map<String, Object>> filterItemsWithoutEnumOp = getFilterItemsWithoutEnumOp(configuredFilterItems, parentFieldName, formId);
            filterItemsWithoutEnumOp.addAll(defaultFilterItems);
            String filterStr = ListFilterConfigUtils.buildFilter(filterItemsWithoutEnumOp, formId);
            // The search text and the app's permission filters are added on top of the row filter,
            // so the counts reflect only data the user may see.
            QFilter[] filters = FilterUtil.getQFilters(formId, filterStr, requestBO.getSearchText());
            filters = NoCodePermHelper.combinePermFilter(requestBO.getAppId(), formId, filters);
            Map<String, Object> groupStatInfo = new GroupStatHandler().handle(formId, parentFieldName, filters, null, originName);
            List<Map<String, Object>> groupInfos = (List<Map<String, Object>>) groupStatInfo.get(ReportTypeEnum.GROUP.getCode());
            // The handler's group list is read under the GROUP report code and tagged in place
            // with a type per entry.
            groupInfos.forEach(this::addTypeProperty);

            // Each group's "value" must be a map whose "count" is an Integer; the cast fails
            // otherwise. E.g. groups counting 3 and 5 give a total of 8.
            int total = groupInfos.stream().map(e -> e.get("value")).mapToInt(e -> (int) ((Map<String, Object>) e).get("count")).sum();
            Map<String, Object> allSelectMap = StatMapUtils.getGroupMap("全选", "", "100", total);
            allSelectMap.put("type", "all");
            // The select-all entry, typed "all" and carrying the total, is inserted at index 0,
            // ahead of every real group. This requires the handler's list to be mutable.
            groupInfos.add(0, allSelectMap);
            return groupInfos;
        }

        /**
         * 按fieldValue是否为空设置分组的type
         *
         * @param info
         */
        private void addTypeProperty(Map<String, Object> info) {
            // Groups with an empty fieldValue are typed "empty" so clients can show them apart;
            // the others are typed "normal".
            if (StringUtils.isEmpty((String) info.get("fieldValue"))) {
                info.put("type", "empty");
            } else {
                info.put("type", "normal");
            }
        }

        /**
         * 根据环境从bos_nocode_filterconfig获取已配置的过滤行
         */
        private List<Map<String, Object>> getConfigInfoByEnv(ListFilterRequestBO requestBO, NoCodeEnvironmentEnum envEnum) {
            // Loads at most one bos_nocode_filterconfig record matching the request and
            // environment filters. No record gives an empty list. Otherwise the stored
            // "filterrows" JSON text is parsed into a list of maps.
            QFilter[] qFilters = ListConfigUtils.getQFilterByEnv(requestBO, envEnum.getCode());
            DynamicObject dynObj = BusinessDataServiceHelper.loadSingle("bos_nocode_filterconfig", "appid,formid,userid,filterrows,creator,createdate,modifier,modifydate", qFilters);
            if (Objects.isNull(dynObj)) {
                return new ArrayList<>(0);
            }
            String filterRowsStr = dynObj.getString("filterrows");
            return SerializationUtils.fromJsonStringToList(filterRowsStr, Map.class);
        }

        /**
         * The single result map becomes the only row; no total count is set on this overload.
         */
        private RestApiResponse<RestApiQueryResult> getQueryResponse(Map<String, Object> resultMap) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(Lists.newArrayList(resultMap));
            return response;
        }

        /**
         * Each list element becomes its own row, and the total count is the list size.
         */
        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            result.setTotalCount(rows.size());
            return response;
        }

        /**
         * 获取枚举字段数据
         *
         * @param param
         * @return
         */
        public RestApiServiceData<RestApiQueryResult> getEnumData(RestApiSaveParam param) {
            // The app and form come from the first data item, and the field to group by comes from
            // the "enumField" query parameter. Rows are read under the lower-case key
            // "filterrows", unlike the "filterRows" key on the head-field path.
            long startTime = System.currentTimeMillis();
            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            String enumField = httpQueryString.get("enumField");
            ListFilterRequestBO requestBO = new ListFilterRequestBO();
            Map<String, Object> dataMap = (Map<String, Object>) param.getDataList().get(0);
            String appId = (String) dataMap.get("appid");
            String formId = (String) dataMap.get("formid");

            requestBO.setAppId(appId);
            requestBO.setFormId(formId);

            // 运行时(非方案配置)从bos_nocode_listschema中获取当前方案已配置的过滤行
            if (Boolean.parseBoolean(httpQueryString.get("fromListSchema"))
                    && Objects.equals(NoCodeEnvironmentEnum.RUNTIME.getCode(), httpQueryString.get("env"))
                    && !Objects.equals("schemaConfig", httpQueryString.get("source"))) {
                final long activeSchemaId = LIST_SCHEMA_SERVICE.getActiveSchemaId(RequestContext.get().getCurrUserId(), formId);
                List<Map<String, Object>> filterRows = LIST_SCHEMA_SERVICE.getFilterRows(activeSchemaId);
                dataMap.put("defaultFilterRows", filterRows);
            }

            List<Map<String, Object>> filterRows = (List<Map<String, Object>>) dataMap.getOrDefault("filterrows", new ArrayList<>(0));
            List<Map<String, Object>> defaultFilterRows = (List<Map<String, Object>>) dataMap.getOrDefault("defaultFilterRows", new ArrayList<>(0));
            // The group list, including its leading select-all entry, is returned as the response
            // rows with a total equal to the number of entries.
            List<Map<String, Object>> groupInfo = getGroupInfo(enumField, requestBO, filterRows, defaultFilterRows);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(groupInfo), startTime, endTime);
        }

        /**
         * 获取过滤条件
         *
         * @param param
         * @return
         */
        public RestApiServiceData<RestApiQueryResult> getFilter(RestApiSaveParam param) {
            // Builds the filter string for the first data item's form from its "filterrows";
            // missing rows mean an empty list. The result is one row holding the string under
            // "filter".
            long startTime = System.currentTimeMillis();
            Map<String, Object> dataMap = (Map<String, Object>) param.getDataList().get(0);
            String formId = (String) dataMap.get("formid");
            List<Map<String, Object>> filterRows = (List<Map<String, Object>>) dataMap.getOrDefault("filterrows", new ArrayList<>(0));
            String filter = ListFilterConfigUtils.buildFilter(filterRows, formId);
            Map<String, Object> filterMap = new HashMap<>(1);
            filterMap.put("filter", filter);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(Lists.newArrayList(filterMap)), startTime, endTime);
        }
    }


    /**
     * 根据列表配置的过滤行构造过滤条件
     */
    public static class SysFilterConfigServiceSaveImpl implements SaveRestApiService {

        /**
         * Attachment head and group fields are renamed on the request BO before any item is
         * handled. Each data item then yields one filter string, and all of them are returned
         * together in the save result.
         */
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            ListFilterRequestBO requestBO = ListFilterRequestBO.build(param);
            // rebuild changes the BO in place; its return value is the same object and is not
            // needed here.
            rebuild(requestBO);
            long startTime = System.currentTimeMillis();
            List<String> filters = new ArrayList<>(1);
            for (Map<String, Object> map : param.getDataList()) {
                try {
                    // If the view-permission check throws, the item is skipped and adds no filter
                    // string, so "filters" can be shorter than the data list.
                    NoCodePermHelper.verifyFuncPermPassTemp(FuncPermItemEnum.view, requestBO.getAppId(), requestBO.getFormId());
                } catch (Exception e) {//用户没有视图权限不处理保存
                    continue;
                }
                // An item without "filterrows" is treated as having no rows, giving the filter
                // string for an empty row list.
                List<Map<String, Object>> currentFilterRows = (List<Map<String, Object>>) map.get("filterrows");
                if (Objects.isNull(currentFilterRows)) {
                    currentFilterRows = new ArrayList<>(0);
                }
                // Validation can throw a RestApiException for a field with several enum-equal
                // rows, which aborts the whole request rather than only this item.
                List<Map<String, Object>> filterRows = buildFilterRows(currentFilterRows);
                String filterStr = ListFilterConfigUtils.buildFilter(filterRows, requestBO.getFormId());
                log.info("build filter str: {}", filterStr);
                filters.add(filterStr);
            }

            long endTime = System.currentTimeMillis();
            // successCount is the full size of the data list, counting skipped items as well.
            RestApiResponse<RestApiSaveResult> response = getSaveResponse(filters, param.getDataList().size());
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Description: 部分字段需要转换 例如附件
         * 附件的list的滤器需要xx.fbasedataid.name
         *
         * @param requestBO:
         * @return ListFilterRequestBO
         */
        private ListFilterRequestBO rebuild(ListFilterRequestBO requestBO) {
            // Only properties that are AttachmentProp get the suffix; empty head or group fields
            // are left untouched. E.g. head field "attach" becomes "attach.fbasedataid.name".
            String headField = requestBO.getHeadField();
            String groupField = requestBO.getGroupField();
            String formId = requestBO.getFormId();
            MainEntityType dt = NcEntityTypeUtil.getDataEntityType(formId);
            if (StringUtils.isNotEmpty(headField)) {
                IDataEntityProperty headFieldProperty = NcEntityTypeUtil.findProperty(dt, headField);
                if (headFieldProperty instanceof AttachmentProp) {
                    requestBO.setHeadField(requestBO.getHeadField() + FBASEDATAID_NAME);
                }
            }

            if (StringUtils.isNotEmpty(groupField)) {
                IDataEntityProperty groupFieldProperty = NcEntityTypeUtil.findProperty(dt, groupField);
                if (groupFieldProperty instanceof AttachmentProp) {
                    requestBO.setGroupField(requestBO.getGroupField() + FBASEDATAID_NAME);
                }
            }
            return requestBO;
        }

        /**
         * @param currentFilterRows
         * @return 过滤后的过滤行
         */
        private List<Map<String, Object>> buildFilterRows(List<Map<String, Object>> currentFilterRows) {
            // The input list itself is returned after validation; no copy is made and no rows are
            // removed.
            List<Map<String, Object>> resultFilterRows = currentFilterRows;
            checkFieldEnumOp(resultFilterRows);
            return resultFilterRows;
        }

        /**
         * 检测字段是否仅配置一个枚举op
         *
         * @param resultFilterRows
         */
        private void checkFieldEnumOp(List<Map<String, Object>> resultFilterRows) {
            // Counts enum-equal rows per fieldName, and any field counted more than once throws.
            // E.g. two enum-equal rows on "status" fail, while one on "status" and one on "type"
            // pass. Rows with other compare types are never counted.
            Map<Object, Long> fieldCountMap = resultFilterRows.stream().filter(row -> Objects.equals(row.get("compareType"), CompareTypeEnum.ENUM_EQ.getId())).collect(Collectors.groupingBy(row -> row.get("fieldName"), Collectors.counting()));
            fieldCountMap.forEach((field, count) -> {
                if (count > 1) {
                    throw new RestApiException(String.format("字段%s配置了多个枚举操作", field));
                }
            });
        }

        /**
         * The built filter strings go into the result's extra map under "filters", alongside the
         * success count passed in.
         */
        private RestApiResponse<RestApiSaveResult> getSaveResponse(List<String> filters, int size) {
            RestApiSaveResult result = new RestApiSaveResult();
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);
            result.getExtra().put("filters", filters);
            result.setSuccessCount(size);
            return response;
        }
    }
}
