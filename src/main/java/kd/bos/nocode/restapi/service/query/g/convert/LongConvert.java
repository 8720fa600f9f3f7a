/*
 * Converts a trimmed filter value to Long. A blank value gives null, " 42 " gives 42, and "4.2" or
 * a value beyond the long range raises an error naming the field.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.common.exception.RestApiException;

/**
 * 过滤值转换为 Long
 */
public class LongConvert extends BaseConvert {

    public LongConvert(IDataEntityProperty property, Object value) {
        super(property, value);
    }

    @Override
    public Object convert() {
        if (isBlank()) {
            return null;
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new RestApiException(String.format("字段[%s]的过滤值[%s]不是整数", property.getName(), value));
        }
    }
}
