/*
 * Thin wrappers over java.time for reading the current time, turning epoch milliseconds into UTC
 * date-times, and formatting either as ISO 8601 or as fixed yyyy/MM/dd HH:mm:ss text. The Calendar
 * overload first converts through the calendar's own zone.
 */
package jp.ac.ixteria.db.common;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

/**
 * 日時操作の共通関数群（java.time）。
 */
public class ChronoUtility {

    /**
     * DateTimeFormatter is immutable and thread-safe, so this one shared instance serves every
     * caller.
     */
    private static final DateTimeFormatter DATE_TIME_TEXT = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    public static long nowAsEpochMillisecond() {
        return System.currentTimeMillis();
    }

    public static LocalDateTime nowAsLocalDateTime() {
        return LocalDateTime.now();
    }

    public static ZonedDateTime nowAsUTCDateTime() {
        return ZonedDateTime.now(ZoneOffset.UTC);
    }

    /** エポックからのミリ秒をUTCの日時にする */
    public static ZonedDateTime epochMillisecondToDateTime(long ms) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC);
    }

    public static LocalDateTime localDateTimeOf(int year, int month, int day, int hour, int minute, int second, int nanoOfSecond) {
        return LocalDateTime.of(year, month, day, hour, minute, second, nanoOfSecond);
    }

    /** ISO 8601表記（例: 2024-04-01T09:00:00Z）。truncateToSecondの場合，秒未満を切り捨てる */
    public static String dateTimeToISO8601(ZonedDateTime dt, boolean truncateToSecond) {
        // Example: a time of 09:00:00.750 in UTC formats as ...T09:00:00Z with truncation, but as
        // ...T09:00:00.75Z without it, because ISO_OFFSET_DATE_TIME prints any fraction present.
        if (truncateToSecond) dt = dt.truncatedTo(ChronoUnit.SECONDS);
        return dt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** 表示用の日時テキスト（例: 2024/04/01 09:00:00） */
    public static CharSequence toDateTimeText(LocalDateTime dt) {
        return dt.format(DATE_TIME_TEXT);
    }

    public static CharSequence toDateTimeText(Calendar c) {
        // Uses the Calendar's own time zone rather than the JVM default, so the printed wall-clock
        // time matches the fields the Calendar holds.
        return toDateTimeText(LocalDateTime.ofInstant(c.toInstant(), c.getTimeZone().toZoneId()));
    }
}
