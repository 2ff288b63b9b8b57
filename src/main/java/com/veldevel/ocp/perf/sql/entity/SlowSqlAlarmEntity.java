/*
 * Data row for slow SQL alarms whose fields are public, so they can be read and set directly as
 * well as through the Lombok accessors; it carries tenant, database and user names next to their
 * ids, and the query text.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * One slow SQL row for the alarm data source; times in microseconds, avg* per execution.
 */
@Data
@FieldDefaults(level = AccessLevel.PUBLIC)
public class SlowSqlAlarmEntity {

    Long id;

    Long obClusterId;

    String clusterName;

    Long obTenantId;

    String tenantName;

    Long obServerId;

    Long obDbId;

    String dbName;

    Long obUserId;

    String userName;

    String sqlId;

    String querySql;

    Long startTimeUs;

    Long endTimeUs;

    Long exec;

    /**
     * The avg* fields are Double, while totals and max* fields stay Long.
     */
    Double avgAffectedRows;

    Long maxAffectedRows;

    Long returnRows;

    Long maxReturnRows;

    Double avgReturnRows;

    Long totalWaits;

    Double avgTotalWaitTimeUs;

    Long maxTotalWaitTimeUs;

    Long remotePlanCount;

    Long distPlanCount;

    Double avgElapsedTimeUs;

    Long maxElapsedTimeUs;
}
