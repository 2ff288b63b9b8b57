/*
 * Data row with public fields, which SqlStatMapper reads and writes directly when it merges two
 * samples.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * One sampled (slow) execution; times in microseconds.
 */
@Data
@FieldDefaults(level = AccessLevel.PUBLIC)
public class SqlAuditSampleEntity {

    Long id;

    Long obClusterId;

    String clusterName;

    Long obTenantId;

    Long obServerId;

    Long obDbId;

    String dbName;

    Long obUserId;

    String userName;

    String sqlId;

    String traceId;

    Long planId;

    Long requestTimeUs;

    /**
     * SqlStatMapper.accumulate sums these five cost and row fields into the first sample and
     * leaves the rest, such as traceId and requestTimeUs, as in the first.
     */
    Long elapsedTimeUs;

    Long cpuTimeUs;

    Long totalWaitTimeUs;

    Long affectedRows;

    Long returnRows;

    Integer retCode;

    String fullSqlText;

    String paramsValue;
}
