/*
 * Base of the filter value converters. It holds the property and the raw value, and its convert
 * returns the value unchanged. isBlank treats null and whitespace-only text as blank.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 过滤值转换：原样返回
 */
public class BaseConvert {

    protected final IDataEntityProperty property;

    protected final Object value;

    public BaseConvert(IDataEntityProperty property, Object value) {
        this.property = property;
        this.value = value;
    }

    public Object convert() {
        return value;
    }

    protected boolean isBlank() {
        return value == null || value.toString().trim().isEmpty();
    }
}
