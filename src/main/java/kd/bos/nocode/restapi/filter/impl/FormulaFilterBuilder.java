/*
 * Turns a field, a compare type and its values into a filter expression string, either through a
 * processor class chosen by the compare type or by formatting the values directly.
 * getFilterByClass moves the compare type's processor class name from the default processor
 * package into the formula processor package, loads that class and calls its process method.
 * getFilterByValue maps the operate code to an operator symbol and writes the value unquoted for
 * decimal fields, or quoted otherwise; IN and NI values are expanded into a quoted list. One
 * shared instance is exposed, and checkFilter performs no check.
 */
package kd.bos.nocode.restapi.filter.impl;

import com.google.common.base.Splitter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.entity.filter.FilterField;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.restapi.filter.AbstractFilterBuilder;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;

/**
 * 公式换转
 *
 */
public class FormulaFilterBuilder extends AbstractFilterBuilder {

    private static final Log LOG = LogFactory.getLog(FormulaFilterBuilder.class);

    private static final String DEFAULT_PROCESSOR = "kd.bos.nocode.ext.metadata.entity.filter.processor";
    private static final String TARGET_PROCESSOR = "kd.bos.nocode.ext.metadata.entity.filter.formula.processor";

    private static final String PROCESS = "process";
    private static final FormulaFilterBuilder INSTANCE = new FormulaFilterBuilder();

    public static FormulaFilterBuilder getInstance() {
        return INSTANCE;
    }

    private FormulaFilterBuilder() {

    }

    @Override
    protected void checkFilter(String entityNumber, String filter) {

    }

    @Override
    public String getFilterByClass(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList) {
        try {
            String className = compareType.getClassName();
            // Every occurrence of the default package prefix is swapped, so
            // "...filter.processor.X" becomes "...filter.formula.processor.X"; a class name
            // outside that package passes through unchanged and is loaded as is.
            className = className.replace(DEFAULT_PROCESSOR, TARGET_PROCESSOR);
            Class<?> cls = Class.forName(className);
            Method method = cls.getMethod(PROCESS, String.class, FilterField.class, CompareType.class, List.class);
            // A new processor is created through its no-argument constructor on each call, and the
            // process result is cast to String.
            return (String) method.invoke(cls.newInstance(), fieldName, filterField, compareType, valueList);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public String getFilterByValue(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList) {
        String valueStr = FilterBuilderUtils.valueList2String(valueList);
        boolean isNumber = filterField.getFieldProp() instanceof NoCodeDecimalProp;
        // The compare type's operate code is looked up in FilterVisitor.operators to get the
        // operator written into the expression.
        String operate = FilterVisitor.operators.get(compareType.getOperate());
        // Only decimal fields whose value is empty or passes isBareValue skip quoting; for
        // example, a value of 10 gives "(field op (10))".
        if (isNumber && (valueStr.isEmpty() || isBareValue(valueStr))) {
            return String.format("(%s %s (%s))", fieldName, operate, valueStr);
        }
        // 文本值中的单引号双写，同 AbstractFilterBuilder.quoteValue
        valueStr = valueStr.replace("'", "''");
        // Operate codes IN and NI take the list form, with each value quoted on its own instead of
        // the whole string being quoted once.
        if (Arrays.asList("IN", "NI").contains(compareType.getOperate())) {
            return getFilterForBelong(fieldName, operate, valueStr);
        }
        return String.format("(%s %s ('%s'))", fieldName, operate, valueStr);
    }

    private String getFilterForBelong(String fieldName, String operate, String valueStr) {
        // The string is split on every comma and each piece is quoted, so "a,b" gives ('a','b');
        // an empty string yields one empty piece, giving ('').
        List<String> values = Splitter.on(",").splitToList(valueStr);
        StringJoiner sj = new StringJoiner(",", "(", ")");
        for (String value : values) {
            sj.add(String.format("'%s'", value));
        }
        return String.format("(%s %s %s)", fieldName, operate, sj);
    }
}
