package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;

/**
 * Links the statement id of a dynamic SQL to one real SQL id seen at collectTimeUs.
 */
@Data
public class DynamicSqlEntity {

    private Long obClusterId;

    private String clusterName;

    private Long obTenantId;

    private String dbName;

    /**
     * Each row holds one statementId to sqlId pair, seen at collectTimeUs.
     */
    private String statementId;

    private String sqlId;

    private Long collectTimeUs;
}
