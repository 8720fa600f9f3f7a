/*
 * Answers a list query whose statistics parameter holds JSON statistic configs by computing one
 * aggregate per config instead of returning rows. handle assembles the request filters, the list
 * scheme filters and, outside template apps, the data permission filters. statistics then loads
 * the matching records once, and stat aggregates each configured field over them. Each result row
 * is a config entry with its value, totalCount is the number of matching records, and lastPage is
 * always true.
 */
package kd.bos.nocode.restapi.service.statistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.bo.ListStatConfigBO;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 字段统计：请求参数 statistics 为统计配置列表 [{fieldName, rptType}]，
 * 对过滤后（含数据权限）的数据按 rptType（sum、avg、count、max、min）统计字段值
 */
public class FieldStatisticsService {

    public static final String STATISTICS = "statistics";

    /**
     * 请求了统计时返回 (true, 统计结果)，否则 (false, null)；schemaFilters 为列表方案的过滤条件
     */
    public Pair<Boolean, RestApiServiceData<RestApiQueryResult>> handle(RestApiQueryParam param, List<QFilter> schemaFilters) {
        // Without a statistics parameter, the false flag tells the caller to run its normal query.
        String statistics = param.getRequest().getHttpQueryString().get(STATISTICS);
        if (StringUtils.isBlank(statistics)) {
            return new Pair<>(false, null);
        }
        long start = System.currentTimeMillis();
        // Each JSON object becomes a ListStatConfigBO carrying a field name and a report type.
        List<ListStatConfigBO> configs = SerializationUtils.fromJsonStringToList(statistics, ListStatConfigBO.class);
        List<QFilter> filters = new ArrayList<>(Arrays.asList(FilterUtil.getQFilters(param).getValue()));
        filters.addAll(schemaFilters);
        if (!NcEntityTypeUtil.queryTemplateAppIds().contains(param.getAppNumber())) {
            filters.addAll(NoCodePermHelper.getDataPermFilters(param.getAppNumber(), param.getFormId()));
        }
        // Nulls from any filter source are removed before the array is built.
        filters.removeIf(Objects::isNull);
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        List<Map<String, Object>> results = statistics(param.getFormId(), configs, filterArray);
        RestApiQueryResult queryResult = new RestApiQueryResult();
        queryResult.setRows(results);
        // totalCount is the number of records that match the same filter array.
        queryResult.setTotalCount(BusinessDataServiceHelper.load(param.getFormId(), "id", filterArray).length);
        queryResult.setLastPage(true);
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(queryResult);
        return new Pair<>(true, RestApiServiceData.ofTrue(response, start, System.currentTimeMillis()));
    }

    /**
     * 按统计配置统计过滤后的数据：每项 {fieldName, rptType, value}
     */
    public static List<Map<String, Object>> statistics(String formId, List<ListStatConfigBO> configs,
                                                       QFilter[] filters) {
        // The records are loaded once and shared by every config.
        DynamicObject[] rows = BusinessDataServiceHelper.load(formId, "id", filters);
        // Results keep the order of the configs.
        List<Map<String, Object>> results = new ArrayList<>(configs.size());
        for (ListStatConfigBO config : configs) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("fieldName", config.getFieldName());
            result.put("rptType", config.getRptType());
            result.put("value", stat(config, rows));
            results.add(result);
        }
        return results;
    }

    private static Object stat(ListStatConfigBO config, DynamicObject[] rows) {
        ReportTypeEnum type = ReportTypeEnum.of(config.getRptType());
        // An unknown type or GROUP is rejected before any value is read.
        if (type == null || type == ReportTypeEnum.GROUP) {
            throw new RestApiException(String.format("不支持的统计类型：%s", config.getRptType()));
        }
        List<BigDecimal> values = new ArrayList<>();
        int count = 0;
        for (DynamicObject row : rows) {
            Object value = row.get(config.getFieldName());
            // Null values, empty text and empty collections are skipped and count toward no
            // statistic.
            if (value == null || "".equals(value.toString())
                || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
                continue;
            }
            // count counts non-empty values, not records.
            count++;
            if (type != ReportTypeEnum.COUNT) {
                // For types other than COUNT, the value's text must parse as a number; otherwise
                // BigDecimal throws NumberFormatException.
                values.add(new BigDecimal(value.toString()));
            }
        }
        switch (type) {
            case COUNT:
                return count;
            case SUM:
                // SUM over no values gives 0.
                return values.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            case AVG:
                // AVG rounds half up to 2 decimals, so values 1, 2 and 2 sum to 5 and give 1.67;
                // with no values the result is null.
                return values.isEmpty() ? null : values.stream().reduce(BigDecimal.ZERO, BigDecimal::add)
                    .divide(new BigDecimal(values.size()), 2, RoundingMode.HALF_UP);
            case MAX:
                // MAX and MIN give null when no non-empty value was found.
                return values.stream().max(BigDecimal::compareTo).orElse(null);
            // Any type not matched above is treated as MIN.
            default:
                return values.stream().min(BigDecimal::compareTo).orElse(null);
        }
    }
}
