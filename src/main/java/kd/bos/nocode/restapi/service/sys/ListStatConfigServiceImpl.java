/*
 * Serves list statistics for a form. The query service reads filter and search from the request's
 * query string and calls getStatInfo. That loads the form's stored statistics configuration,
 * builds the request filters joined with the data-permission filter and hands both to
 * FieldStatisticsService. Each statistics result becomes one row of the response.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.bo.ListStatConfigBO;
import kd.bos.nocode.restapi.service.statistics.FieldStatisticsService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 列表统计：表单的统计配置存于 bos_nocode_list_config 的 statConfig（ListStatConfigBO 列表的 JSON）
 */
public class ListStatConfigServiceImpl {

    private static final String LIST_CONFIG = "bos_nocode_list_config";

    /**
     * 列表统计查询
     */
    public static class ListStatConfigServiceQueryImpl implements QueryRestApiService {

        /**
         * The total count is the number of statistics results, not of form records; the start and
         * end times go into the response.
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long start = System.currentTimeMillis();
            Map<String, String> query = param.getRequest().getHttpQueryString();
            List<Map<String, Object>> rows = getStatInfo(param.getAppNumber(), param.getFormId(), query.get("filter"),
                query.get("search"));
            RestApiQueryResult result = new RestApiQueryResult();
            result.setRows(rows);
            result.setTotalCount(rows.size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
        }

        /**
         * 按表单的统计配置统计过滤后（含数据权限）的数据，没有配置时为空列表
         */
        public List<Map<String, Object>> getStatInfo(String appId, String formId, String filterStr,
                                                     String searchText) {
            // Only the configuration record with userid 0 is read, whatever the current user;
            // appId does not narrow it and is used only for the permission filter.
            QFilter configFilter = new QFilter("formid", "=", formId).and(new QFilter("userid", "=", 0L));
            DynamicObject config = BusinessDataServiceHelper.loadSingle(LIST_CONFIG, "statConfig",
                configFilter.toArray());
            // No record or a blank statConfig means nothing is configured, so an empty list is
            // returned without querying data.
            String statConfig = config == null ? null : config.getString("statConfig");
            if (StringUtils.isBlank(statConfig)) {
                return new ArrayList<>();
            }
            // The JSON gives one ListStatConfigBO per statistics item; a parse error is not caught
            // here and reaches the caller.
            List<ListStatConfigBO> configs = SerializationUtils.fromJsonStringToList(statConfig, ListStatConfigBO.class);
            // Filter and search are parsed against the form first, then passed with appId and
            // formId to combinePermFilter for the data-permission condition.
            QFilter[] filters = NoCodePermHelper.combinePermFilter(appId, formId,
                FilterUtil.getQFilters(formId, filterStr, searchText));
            return FieldStatisticsService.statistics(formId, configs, filters);
        }
    }
}
