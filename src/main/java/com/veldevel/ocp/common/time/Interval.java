package com.veldevel.ocp.common.time;

import java.time.Duration;
import java.time.Instant;

import lombok.Data;

/**
 * A time span from start to end; both ends count as inside it.
 */
@Data
public class Interval {

    public final Instant start;

    public final Instant end;

    public static Interval of(Instant start, Instant end) {
        return new Interval(start, end);
    }

    /**
     * Both arguments are microseconds since the epoch.
     */
    public static Interval ofEpochMicro(long startUs, long endUs) {
        return new Interval(TimeUtils.usToInstant(startUs), TimeUtils.usToInstant(endUs));
    }

    /**
     * Negative when end is before start.
     */
    public Duration duration() {
        return Duration.between(start, end);
    }

    /**
     * Whole of this interval ends before the other starts; as both ends are inside, touching
     * intervals share their boundary instant and are not before one another.
     */
    public boolean isBefore(Interval other) {
        return end.isBefore(other.start);
    }

    /**
     * Whole of this interval starts after the other ends.
     */
    public boolean isAfter(Interval other) {
        return start.isAfter(other.end);
    }

    public boolean includes(Interval other) {
        return !other.start.isBefore(start) && !other.end.isAfter(end);
    }

    public boolean includes(Instant instant) {
        return !instant.isBefore(start) && !instant.isAfter(end);
    }

    /**
     * True when the two share more than a single boundary instant.
     */
    public boolean isOverlapped(Interval other) {
        // Strict comparisons: [0,10] and [10,20] share only instant 10 and are not overlapped.
        return start.isBefore(other.end) && other.start.isBefore(end);
    }

    public Interval overlap(Interval other) {
        // Latest start and earliest end. Example: [0,10] with [5,20] gives [5,10]. Without an
        // overlap the result's start is after its end.
        return of(start.isAfter(other.start) ? start : other.start, end.isBefore(other.end) ? end : other.end);
    }
}
