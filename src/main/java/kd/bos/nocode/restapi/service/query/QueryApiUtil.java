/*
 * Loads one page of bills for a query whose filter touches an entry field. Filters are built from
 * the request and its selected fields, data permission filters are added outside template apps,
 * and the platform load applies the ordering and paging so that each bill appears once.
 */
package kd.bos.nocode.restapi.service.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 过滤字段属于分录时的分页查询：每张单据只出现一次
 */
final class QueryApiUtil {

    private QueryApiUtil() {
    }

    static List<DynamicObject> query(RestApiQueryParam param) {
        String formId = param.getFormId();
        List<QFilter> filters = new ArrayList<>(Arrays.asList(FilterUtil.getQFilters(param, param.getSelect()).getValue()));
        if (!NcEntityTypeUtil.queryTemplateAppIds().contains(param.getAppNumber())) {
            filters.addAll(NoCodePermHelper.getDataPermFilters(param.getAppNumber(), formId));
        }
        // Nulls from any filter source are removed before the array is built.
        filters.removeIf(Objects::isNull);
        // The default order is descending id.
        String orderBy = StringUtils.isEmpty(param.getOrder_by()) ? "id desc" : param.getOrder_by();
        // The page index passed here is zero-based, so page_no 1 becomes 0.
        DynamicObject[] page = BusinessDataServiceHelper.load(formId, String.join(",", param.getSelect()),
            filters.toArray(new QFilter[0]), orderBy, param.getPage_no() - 1, param.getPage_size());
        // The result is returned as a new modifiable list rather than the array view.
        return new ArrayList<>(Arrays.asList(page));
    }
}
