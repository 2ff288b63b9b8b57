package com.veldevel.ocp.perf.sql.model;

import lombok.Data;

/**
 * A SQL first seen in the queried window, with the time it was first seen in microseconds.
 */
@Data
public class NewSqlLabelStat {

    private Long obTenantId;

    private Long obDbId;

    private String dbName;

    private String sqlId;

    /**
     * Microseconds, so one second is 1,000,000 here, not 1,000.
     */
    private Long firstSeenTimeUs;
}
