package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;

/**
 * A cached plan of one SQL on one server; firstLoadTime and collectTimeUs in microseconds.
 */
@Data
public class PlanEntity {

    /**
     * Rows are per server, so one plan cached on two servers gives two rows.
     */
    private Long obClusterId;

    private String clusterName;

    private Long obTenantId;

    private Long obServerId;

    private Long obDbId;

    private String sqlId;

    private Long planId;

    private Long planHash;

    private String planUnionHash;

    private Integer planType;

    private Long firstLoadTime;

    private Long outlineId;

    private String outlineData;

    private Long collectTimeUs;
}
