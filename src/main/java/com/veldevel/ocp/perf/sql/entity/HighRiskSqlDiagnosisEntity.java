/*
 * A diagnosis text attached to one SQL of one database in one tenant.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;

@Data
public class HighRiskSqlDiagnosisEntity {

    private Long obClusterId;

    private String clusterName;

    private Long obTenantId;

    private Long obDbId;

    private String sqlId;

    private String diagnosis;
}
