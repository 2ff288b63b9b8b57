/*
 * Converts between epoch microseconds, Instant, OffsetDateTime and Duration, finds the UTC start
 * of a day, and formats times in this host's zone.
 */
package com.veldevel.ocp.common.time;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class TimeUtils {

    private static final DateTimeFormatter LOCAL_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static long toUs(Instant instant) {
        // Counts microseconds from the epoch, so an instant before the epoch gives a negative
        // value.
        return ChronoUnit.MICROS.between(Instant.EPOCH, instant);
    }

    public static long toUs(OffsetDateTime time) {
        return toUs(time.toInstant());
    }

    public static long toUs(Duration duration) {
        // Integer division drops the leftover nanoseconds, e.g. 1_500 ns gives 1 us; toNanos
        // throws ArithmeticException for a duration too long to fit a long count of nanoseconds.
        return duration.toNanos() / 1000;
    }

    public static Instant usToInstant(long us) {
        return Instant.EPOCH.plus(us, ChronoUnit.MICROS);
    }

    /**
     * UTC time of the given microseconds, truncated to milliseconds.
     */
    public static OffsetDateTime usToUtc(Long us) {
        // 1_500_999 us is 1.500999 s after the epoch and becomes 1.500 s.
        return usToMicroUtc(us).truncatedTo(ChronoUnit.MILLIS);
    }

    /**
     * UTC time of the given microseconds, keeping microseconds.
     */
    public static OffsetDateTime usToMicroUtc(Long us) {
        return usToInstant(us).atOffset(ZoneOffset.UTC);
    }

    public static Instant atUtcStartOfDay(Instant instant) {
        // An Instant has no zone, so truncating to days gives midnight UTC, e.g. 10:30 UTC becomes
        // 00:00 UTC of the same day.
        return instant.truncatedTo(ChronoUnit.DAYS);
    }

    public static OffsetDateTime atUtcStartOfDay(OffsetDateTime time) {
        // The time is moved to UTC before truncating, so 01:00+08:00, which is 17:00 UTC, gives
        // 00:00 UTC of the previous day.
        return time.withOffsetSameInstant(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS);
    }

    public static Instant atUtcStartOfDay(long us) {
        return atUtcStartOfDay(usToInstant(us));
    }

    /**
     * The time in this host's time zone, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String toLocalString(OffsetDateTime time) {
        return time.atZoneSameInstant(ZoneId.systemDefault()).format(LOCAL_FORMATTER);
    }
}
