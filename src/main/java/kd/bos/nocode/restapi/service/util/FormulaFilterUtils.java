/*
 * Turns a list of filter rows into a formula-form filter string. Each overload first converts the
 * rows with FilterBuilderUtils.convert and then hands them to the shared FormulaFilterBuilder
 * instance. The form-aware overload also resolves the form id to its real bill entity number
 * before building.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.restapi.filter.impl.FormulaFilterBuilder;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 过滤行构建为公式形式的过滤串
 */
public class FormulaFilterUtils {

    /**
     * Only static helpers; the class is not meant to be instantiated.
     */
    private FormulaFilterUtils() {
    }

    public static String buildFilter(List<Map<String, Object>> filterRows, String formId) {
        // The form id is mapped to the real bill entity number first, so the builder works against
        // that entity rather than against the raw form id.
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        return FormulaFilterBuilder.getInstance().buildFilter(FilterBuilderUtils.convert(filterRows), entityNumber);
    }

    public static String buildFilter(List<Map<String, Object>> filterRows) {
        // Without a form, the builder receives only the converted rows and no entity number.
        return FormulaFilterBuilder.getInstance().buildFilter(FilterBuilderUtils.convert(filterRows));
    }
}
