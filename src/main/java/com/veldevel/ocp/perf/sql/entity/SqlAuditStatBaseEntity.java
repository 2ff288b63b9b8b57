package com.veldevel.ocp.perf.sql.entity;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;

/**
 * Columns shared by the raw and the rolled-up SQL audit stat rows. Times are in microseconds;
 * max* fields hold the largest single execution, the others are sums over the interval.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PUBLIC)
public class SqlAuditStatBaseEntity {

    Long obClusterId;

    String clusterName;

    Long obTenantId;

    Long obServerId;

    Long obDbId;

    Long obUserId;

    String sqlId;

    Long startTimeUs;

    /**
     * When folding, SqlStatMapper takes the earlier start and the later end. Slots [0, 60s] and
     * [120s, 180s] therefore give [0, 180s], and the gap is included.
     */
    Long endTimeUs;

    /**
     * Stat level, 0, 1 or 2; picks the stat table and is not a column.
     */
    Integer level;

    Long exec;

    Long failCount;

    Long elapsedTimeUs;

    Long maxElapsedTimeUs;

    Long cpuTimeUs;

    Long maxCpuTimeUs;

    Long totalWaitTimeUs;

    Long maxTotalWaitTimeUs;

    Long totalWaits;

    Long affectedRows;

    Long maxAffectedRows;

    Long returnRows;

    Long maxReturnRows;

    Long remotePlanCount;

    Long distPlanCount;
}
