/*
 * Fixed UTC instants spaced one minute apart, giving tests reproducible interval boundaries.
 */
package com.veldevel.ocp.perf.sql.internal.testCloudApi;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public class Constants {
    /**
     * M0 is the base, and M1, M2 and M3 add one, two and three minutes, so each consecutive pair
     * bounds a one-minute window.
     */
    public static final Instant M0 = OffsetDateTime.of(2020, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC).toInstant();
    public static final Instant M1 = OffsetDateTime.of(2020, 1, 1, 0, 1, 0, 0, ZoneOffset.UTC).toInstant();
    public static final Instant M2 = OffsetDateTime.of(2020, 1, 1, 0, 2, 0, 0, ZoneOffset.UTC).toInstant();
    public static final Instant M3 = OffsetDateTime.of(2020, 1, 1, 0, 3, 0, 0, ZoneOffset.UTC).toInstant();

}
