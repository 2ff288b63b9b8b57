/*
 * Row type for a physical plan, one row per operator; it has the columns of
 * PlanLogicalExplainEntity plus obServerId, so each server's plan is kept apart.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;

/**
 * One operator line of a physical plan on one server.
 */
@Data
public class PlanPhysicalExplainEntity {

    private Long obClusterId;

    private String clusterName;

    private Long obTenantId;

    private Long obServerId;

    private String sqlId;

    private Long planId;

    private String planUnionHash;

    private Integer operatorId;

    private Integer parentId;

    private Integer depth;

    private String operator;

    private String objectName;

    private Long rows;

    private Long cost;

    private String property;
}
