package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;

/**
 * Runtime figures of one plan line of one traced execution; times in microseconds.
 */
@Data
public class SqlPlanMonitorEntity {

    private Long obClusterId;

    private String clusterName;

    private Long obTenantId;

    private Long obServerId;

    /**
     * traceId ties these lines to one execution, as SqlAuditSampleEntity.traceId does.
     */
    private String traceId;

    private String sqlId;

    private Integer planLineId;

    private String planOperation;

    private Long starts;

    private Long outputRows;

    private Long firstRefreshTimeUs;

    private Long lastRefreshTimeUs;
}
