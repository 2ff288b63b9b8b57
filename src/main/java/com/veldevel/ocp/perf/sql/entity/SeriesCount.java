package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;

/**
 * A count at one point of a time series, time in microseconds.
 */
@Data
public class SeriesCount {

    /**
     * Both fields are boxed Longs, so either may be null.
     */
    private Long timeUs;

    private Long count;
}
