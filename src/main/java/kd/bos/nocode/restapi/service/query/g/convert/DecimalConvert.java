/*
 * Converts a trimmed filter value to BigDecimal, returning null for a blank value and raising an
 * error naming the field when the text is not a number; " 12.50 " gives 12.50, while "abc" fails.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.common.exception.RestApiException;

/**
 * 过滤值转换为 BigDecimal
 */
public class DecimalConvert extends BaseConvert {

    public DecimalConvert(IDataEntityProperty property, Object value) {
        super(property, value);
    }

    @Override
    public Object convert() {
        if (isBlank()) {
            return null;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new RestApiException(String.format("字段[%s]的过滤值[%s]不是数字", property.getName(), value));
        }
    }
}
