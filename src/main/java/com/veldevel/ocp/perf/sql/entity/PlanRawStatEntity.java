package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;

/**
 * Execution stat of one plan in one interval; times in microseconds.
 */
@Data
public class PlanRawStatEntity {

    private Long obClusterId;

    private String clusterName;

    private Long obTenantId;

    private Long obServerId;

    private Long obDbId;

    private String sqlId;

    private Long planId;

    private Long planHash;

    private String planUnionHash;

    /**
     * startTimeUs and endTimeUs bound the interval that exec and the time figures cover.
     */
    private Long startTimeUs;

    private Long endTimeUs;

    private Long exec;

    private Long elapsedTimeUs;

    private Long cpuTimeUs;
}
