/*
 * Finds the SQL ids recorded for a statement id in one database of a tenant within a time window.
 * One method returns all of them and the other returns any one.
 */
package com.veldevel.ocp.perf.sql.access;

import java.util.List;

public interface DynamicSqlAccess {

    List<String> listSqlIdByStatementId(Long obClusterId, String clusterName, Long obTenantId, String dbName,
            String statementId, Long startTimeUs, Long endTimeUs);

    String getAnySqlIdByStatementId(Long obClusterId, String clusterName, Long obTenantId, String dbName,
            String statementId, Long startTimeUs, Long endTimeUs);
}
