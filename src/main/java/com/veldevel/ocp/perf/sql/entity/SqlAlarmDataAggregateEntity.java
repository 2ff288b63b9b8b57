package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;

/**
 * Number of alarm SQL of one type for one tenant in one time window (microseconds).
 */
@Data
public class SqlAlarmDataAggregateEntity {

    private Long obClusterId;

    private String clusterName;

    private Long obTenantId;

    /**
     * Stored as a plain string, with one row per type, tenant and window.
     */
    private String sqlAlarmType;

    private Long startTimeUs;

    private Long endTimeUs;

    private Long count;
}
