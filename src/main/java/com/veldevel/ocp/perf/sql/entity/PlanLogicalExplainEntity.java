/*
 * Row type for a logical plan, one row per operator, keyed by sqlId, planId and planUnionHash;
 * unlike the physical plan rows it carries no server id.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;

/**
 * One operator line of a logical plan.
 */
@Data
public class PlanLogicalExplainEntity {

    private Long obClusterId;

    private String clusterName;

    private Long obTenantId;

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
