/*
 * Builds REST API filter strings from a field, a compare type and its values, either through the
 * compare type's processor class, which is used unchanged, or by writing the raw operate code
 * followed by the quoted value. Unlike the formula builder, no operator lookup takes place here.
 * checkFilter validates a filter by parsing it against the entity into QFilters. One shared
 * instance is exposed.
 */
package kd.bos.nocode.restapi.filter.impl;

import java.lang.reflect.Method;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterField;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;
import kd.bos.nocode.restapi.filter.AbstractFilterBuilder;
import kd.bos.nocode.restapi.service.util.FilterUtil;

public class RestApiFilterBuilder extends AbstractFilterBuilder {

    private static final Log LOG = LogFactory.getLog(RestApiFilterBuilder.class);

    private static final RestApiFilterBuilder INSTANCE = new RestApiFilterBuilder();

    public static RestApiFilterBuilder getInstance() {
        return INSTANCE;
    }

    private RestApiFilterBuilder() {

    }

    @Override
    protected void checkFilter(String entityNumber, String filter) {
        // The parsed filters are discarded; the call serves only to parse the filter string, so
        // any error that parsing raises reaches the caller.
        FilterUtil.getQFilters(entityNumber, filter);
    }

    @Override
    public String getFilterByClass(String fieldName, FilterField filterField,
                                   CompareType compareType, List<FilterValue> valueList) {
        try {
            String className = compareType.getClassName();
            Class<?> cls = Class.forName(className);
            // The process method is looked up by name with the same four parameter types that are
            // passed to invoke on the next line.
            Method method = cls.getMethod(PROCESS, String.class, FilterField.class, CompareType.class, List.class);
            return (String) method.invoke(cls.newInstance(), fieldName, filterField, compareType, valueList);
        } catch (Exception e) {
            // Reflection failures and exceptions thrown by the processor are logged and rethrown
            // as a KDBizException with the same message.
            LOG.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public String getFilterByValue(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList) {
        String valueStr = FilterBuilderUtils.valueList2String(valueList);
        if (StringUtils.isEmpty(valueStr)) {
            // An empty value produces "(field op )", with no quoted operand at all.
            return String.format("(%s %s )", fieldName, compareType.getOperate());
        }
        // 值中的单引号双写，FilterVisitor.replaceQuotes 读回原值
        return String.format("(%s %s '%s')", fieldName, compareType.getOperate(), valueStr.replace("'", "''"));
    }
}
