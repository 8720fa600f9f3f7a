/*
 * Turns a request's filter string and search text into query filters for a form. The public
 * overloads resolve the real entity number and take the inputs either directly or from the request
 * through read. parse then runs FilterVisitor on the filter string and adds the single OR
 * condition that searchFilter builds from like filters over text fields.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;

/**
 * 请求过滤条件解析：过滤串 filter 与搜索文本 search
 */
public final class FilterUtil {

    private static final String FILTER = "filter";

    private static final String SEARCH = "search";

    private FilterUtil() {
    }

    /**
     * 解析请求的过滤条件，搜索文本在全部文本字段中查找
     *
     * @return (过滤字段是否属于分录, 过滤条件)
     */
    public static Pair<Boolean, QFilter[]> getQFilters(RestApiParam<?> param) {
        return getQFilters(param, null);
    }

    /**
     * 解析请求的过滤条件，搜索文本在所选的文本字段中查找
     *
     * @return (过滤字段是否属于分录, 过滤条件)
     */
    public static Pair<Boolean, QFilter[]> getQFilters(RestApiParam<?> param, Collection<String> select) {
        // The form id is mapped to its real entity number before any metadata lookup.
        String formId = NcEntityTypeUtil.getRealBillEntityNumber(param.getFormId());
        return parse(formId, read(param, FILTER), read(param, SEARCH), select);
    }

    /**
     * 解析过滤串，空串返回空数组
     */
    public static QFilter[] getQFilters(String formId, String filter) {
        return getQFilters(formId, filter, null);
    }

    /**
     * 解析过滤串，搜索文本在全部文本字段中查找
     */
    public static QFilter[] getQFilters(String formId, String filter, String search) {
        // Only the filters are returned; the entry flag from parse is dropped.
        return parse(NcEntityTypeUtil.getRealBillEntityNumber(formId), filter, search, null).getValue();
    }

    private static Pair<Boolean, QFilter[]> parse(String formId, String filter, String search,
                                                  Collection<String> select) {
        List<QFilter> filters = new ArrayList<>();
        boolean hasEntry = false;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        if (StringUtils.isNotBlank(filter)) {
            // The visitor's shared mainEntityType holder is set to this form while parsing and
            // restored in finally to its earlier value, even when parsing throws.
            MainEntityType before = FilterVisitor.mainEntityType.get();
            FilterVisitor.mainEntityType.set(entityType);
            try {
                FilterVisitor visitor = new FilterVisitor(filter);
                filters.addAll(visitor.visit());
                hasEntry = visitor.isHasEntry();
            } finally {
                FilterVisitor.mainEntityType.set(before);
            }
        }
        if (StringUtils.isNotBlank(search)) {
            // Search text is trimmed; when no text field qualifies, no search condition is added
            // and the search is ignored.
            QFilter searchFilter = searchFilter(entityType, search.trim(), select);
            if (searchFilter != null) {
                filters.add(searchFilter);
            }
        }
        // Filter-string conditions come before the search condition; with both blank the array is
        // empty and the entry flag is false.
        return new Pair<>(hasEntry, filters.toArray(new QFilter[0]));
    }

    /**
     * 任一文本字段包含搜索文本
     */
    private static QFilter searchFilter(MainEntityType entityType, String search, Collection<String> select) {
        QFilter result = null;
        // The search is escaped once by the visitor and then used in every like condition.
        String value = FilterVisitor.escapeWildcard(search);
        for (IDataEntityProperty property : entityType.getFields().values()) {
            // Only text fields count, and when select is given only those named in it; an empty
            // select yields no condition.
            if (property instanceof TextProp && (select == null || select.contains(property.getName()))) {
                QFilter like = QFilter.like(property.getName(), value);
                result = result == null ? like : result.or(like);
            }
        }
        return result;
    }

    /**
     * 先取查询参数，没有时取保存请求的第一行数据
     */
    private static String read(RestApiParam<?> param, String key) {
        // Example: a save request without a filter query parameter uses the first data row's
        // filter value as text; a query-string value, even an empty one, takes precedence.
        String value = param.getRequest().getHttpQueryString().get(key);
        if (value == null && param instanceof RestApiSaveParam && !((RestApiSaveParam) param).isEmptyOfDataList()) {
            Map<String, Object> row = ((RestApiSaveParam) param).getDataList().get(0);
            value = row.get(key) == null ? null : row.get(key).toString();
        }
        return value;
    }
}
