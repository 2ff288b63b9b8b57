/*
 * Sorts an average elapsed time into a bucket covering values above start up to and including end.
 * There are two bucket sets, one for SQL digests and one for server comparison, and both end in
 * OTHER.
 */
package com.veldevel.ocp.perf.sql.internal.enums;

import java.util.Arrays;
import java.util.List;

public enum ElapsedTimeInterval {
    LEVEL_1(0, 1),
    LEVEL_2(1, 2),
    LEVEL_3(2, 3),
    LEVEL_4(3, 10),
    LEVEL_5(10, 100),
    LEVEL_6(100, 1000),
    LEVEL_7(1000, Long.MAX_VALUE),
    /**
     * OTHER matches no value, since nothing is both above 0 and at most 0, so it only ever comes
     * back as the fallback.
     */
    OTHER(0, 0),
    // intervals used for server comparison
    LEVEL_1_OF_SERVER_COMPARISON(0, 10),
    LEVEL_2_OF_SERVER_COMPARISON(10, 100),
    LEVEL_3_OF_SERVER_COMPARISON(100, 500),
    LEVEL_4_OF_SERVER_COMPARISON(500, 5000),
    LEVEL_5_OF_SERVER_COMPARISON(5000, Long.MAX_VALUE),
    ;

    public final long start;
    public final long end;

    ElapsedTimeInterval(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Constants are scanned in declaration order, so LEVEL_1 to LEVEL_7 claim every positive value
     * first and the server-comparison constants never come back here. For example, 5.0 gives
     * LEVEL_4, while 0, negatives and NaN give OTHER.
     */
    public static ElapsedTimeInterval of(double avgElapsedTimeMs) {
        for (ElapsedTimeInterval i : ElapsedTimeInterval.values()) {
            if (avgElapsedTimeMs > i.start && avgElapsedTimeMs <= i.end) {
                return i;
            }
        }
        return OTHER;
    }

    /**
     * Same test, limited to the given list, so 5.0 checked against intervalsOfServerComparison
     * gives LEVEL_1_OF_SERVER_COMPARISON.
     */
    public static ElapsedTimeInterval of(double avgElapsedTimeMs, List<ElapsedTimeInterval> elapsedTimeIntervals) {
        for (ElapsedTimeInterval i : elapsedTimeIntervals) {
            if (avgElapsedTimeMs > i.start && avgElapsedTimeMs <= i.end) {
                return i;
            }
        }
        return OTHER;
    }

    public static List<ElapsedTimeInterval> intervalsOfSqlDigest() {
        return Arrays.asList(LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6, LEVEL_7, OTHER);
    }

    public static List<ElapsedTimeInterval> intervalsOfServerComparison() {
        return Arrays.asList(LEVEL_1_OF_SERVER_COMPARISON, LEVEL_2_OF_SERVER_COMPARISON,
                LEVEL_3_OF_SERVER_COMPARISON, LEVEL_4_OF_SERVER_COMPARISON, LEVEL_5_OF_SERVER_COMPARISON, OTHER);
    }
}
