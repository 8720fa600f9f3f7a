/*
 * Serves a query whose entryId parameter names an entry collection of the form, returning entry
 * rows instead of bills. It combines the request filters, the list scheme filters and, outside
 * template apps, the data permission filters. It first queries the ids of the entry rows that
 * match these filters, then loads the whole bills with the same filters and order and keeps only
 * those matched rows. Each kept row becomes a map of id, billId and formatted entry fields, and
 * paging is done in memory over all collected rows.
 */
package kd.bos.nocode.restapi.service.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 子单据体查询：请求参数 entryId 指定分录，分录行作为主单据分页返回，
 * 每行带分录行主键 id、所属单据主键 billId 与分录字段
 */
class EntryQueryService {

    static final String ENTRY_ID = "entryId";

    /**
     * 查询分录时返回 (true, 分录行)，否则 (false, null)；schemaFilters 为列表方案的过滤条件
     */
    Pair<Boolean, RestApiServiceData<RestApiQueryResult>> handle(RestApiQueryParam param, List<QFilter> schemaFilters) {
        // Without entryId, the false flag tells the caller to continue with its normal query.
        String entryId = param.getRequest().getHttpQueryString().get(ENTRY_ID);
        if (StringUtils.isBlank(entryId)) {
            return new Pair<>(false, null);
        }
        long start = System.currentTimeMillis();
        String formId = param.getFormId();
        MainEntityType entityType = NcEntityTypeUtil.getDataEntityType(formId);
        IDataEntityProperty entry = entityType.getProperties().get(entryId);
        // Only an entry collection property is accepted; an unknown name and an ordinary field
        // both raise an error.
        if (!(entry instanceof EntryProp)) {
            throw new RestApiException(String.format("分录[%s]不存在", entryId));
        }
        DynamicObjectType rowType = ((EntryProp) entry).getDynamicCollectionItemPropertyType();
        // The array is copied into a list so that scheme and permission filters can be appended.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(FilterUtil.getQFilters(param).getValue()));
        filters.addAll(schemaFilters);
        if (!NcEntityTypeUtil.queryTemplateAppIds().contains(param.getAppNumber())) {
            filters.addAll(NoCodePermHelper.getDataPermFilters(param.getAppNumber(), formId));
        }
        // Nulls from any filter source are removed before the arrays are built.
        filters.removeIf(Objects::isNull);
        // The default order is descending id.
        String orderBy = StringUtils.isEmpty(param.getOrder_by()) ? "id desc" : param.getOrder_by();
        // 过滤条件含分录字段时只保留符合条件的分录行
        Set<Object> matched = new HashSet<>();
        // Selecting entryId + ".id" yields one result per entry row that satisfies the filters, so
        // a condition on an entry field narrows the rows and not only the bills.
        for (DynamicObject hit : QueryServiceHelper.query(formId, entryId + ".id", filters.toArray(new QFilter[0]))) {
            matched.add(hit.get(entryId + ".id"));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // Loading bills applies the filters at bill level, so a bill can bring entry rows that did
        // not match; the matched set removes them.
        for (DynamicObject bill : BusinessDataServiceHelper.load(formId, "id," + entryId,
            filters.toArray(new QFilter[0]), orderBy)) {
            for (DynamicObject entryRow : bill.getDynamicObjectCollection(entryId)) {
                if (!matched.contains(entryRow.getPkValue())) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", entryRow.getPkValue());
                row.put("billId", bill.getPkValue());
                // The id property is skipped because the entry row key was already written first;
                // every other field goes through PropertyHandleUtil.
                for (IDataEntityProperty property : rowType.getProperties()) {
                    if (!"id".equals(property.getName())) {
                        row.put(property.getName(),
                            PropertyHandleUtil.format(property, entryRow.get(property.getName()), true));
                    }
                }
                rows.add(row);
            }
        }
        // Page numbers start at 1, values below 1 act as 1, and from is capped at the row count.
        // For example, with 25 rows, page_no 3 and page_size 10, from is 20, the page holds rows
        // 20 to 24, and lastPage is true.
        int from = Math.min(Math.max(param.getPage_no() - 1, 0) * param.getPage_size(), rows.size());
        List<Map<String, Object>> page = new ArrayList<>(rows.subList(from,
            Math.min(from + param.getPage_size(), rows.size())));
        RestApiQueryResult result = new RestApiQueryResult();
        result.setRows(page);
        // totalCount counts entry rows, not bills.
        result.setTotalCount(rows.size());
        result.setPageNo(param.getPage_no());
        result.setPageSize(param.getPage_size());
        result.setLastPage(from + page.size() >= rows.size());
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        return new Pair<>(true, RestApiServiceData.ofTrue(response, start, System.currentTimeMillis()));
    }
}
