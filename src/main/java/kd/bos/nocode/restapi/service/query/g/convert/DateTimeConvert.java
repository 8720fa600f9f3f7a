/*
 * Parses a filter value into a Date. A blank value gives null and a Date passes through unchanged.
 * Text is matched to a pattern by its length alone and then parsed strictly, and anything
 * unparsable raises an error naming the field.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.common.exception.RestApiException;

/**
 * 过滤值转换为 Date：yyyy-MM-dd HH:mm:ss、yyyy-MM-dd HH:mm、yyyy-MM-dd、yyyy-MM、yyyy
 */
public class DateTimeConvert extends BaseConvert {

    /**
     * Each pattern has a different length (19, 16, 10, 7 and 4), so at most one is tried.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-MM",
        "yyyy"};

    public DateTimeConvert(IDataEntityProperty property, Object value) {
        super(property, value);
    }

    @Override
    public Object convert() {
        if (isBlank()) {
            return null;
        }
        if (value instanceof Date) {
            return value;
        }
        String text = value.toString().trim();
        for (String pattern : PATTERNS) {
            if (text.length() == pattern.length()) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    // Strict parsing rejects values such as a 13th month instead of rolling them
                    // over.
                    format.setLenient(false);
                    return format.parse(text);
                } catch (ParseException e) {
                    // A failed parse ends the loop and falls through to the error.
                    break;
                }
            }
        }
        throw new RestApiException(String.format("字段[%s]的过滤值[%s]不是日期", property.getName(), value));
    }
}
