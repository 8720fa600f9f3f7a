// Stand-in for the platform's kd.bos.nocode.ext.util.DateTimeUtils.
package kd.bos.nocode.ext.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

import standin.Values;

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

    public static String formatDateTime(Date date) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
