// Stand-in for the platform's kd.bos.nocode.ext.util.DateTimeUtils.
package kd.bos.nocode.ext.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

import standin.Values;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import kd.bos.exception.KDBizException;

public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /** Whether the text carries a time of day, as "2024-03-05 10:30" does. */
    public static boolean isLongDate(String value) {
        return value != null && value.trim().matches("\\d{4}-\\d{1,2}-\\d{1,2}[ T]\\d{1,2}:\\d{1,2}(:\\d{1,2})?.*");
    }

    /** The last moment of the year, month or day that the text names. */
    public static LocalDateTime getMaxLocalDateTime(Date date, String value) {
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        String text = value == null ? "" : value.trim();
        if (text.matches("\\d{4}")) {
            day = day.withDayOfYear(day.lengthOfYear());
        } else if (text.matches("\\d{4}-\\d{1,2}")) {
            day = day.withDayOfMonth(day.lengthOfMonth());
        }
        return LocalDateTime.of(day, LocalTime.MAX.withNano(0));
    }

    public static Date parseDate(String value) {
        return value == null || value.trim().isEmpty() ? null : Values.toDate(value.trim());
    }

    private static final String[] LOOP_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "yyyy年MM月dd日", "yyyyMMdd", "yyyy-MM", "yyyy/MM"};

    /** The date the whole text gives in one of the usual patterns; throws when none fits. */
    public static Date loopParse(String value) {
        String text = value == null ? "" : value.trim();
        for (String pattern : LOOP_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        throw new KDBizException("日期格式错误:" + value);
    }

    /** The pattern of a date field's format type (the type is the pattern; blank is a plain date). */
    public static String getFormatString(String formatType) {
        return formatType == null || formatType.trim().isEmpty() ? "yyyy-MM-dd" : formatType;
    }

    public static String formatDateTime(Date date) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
