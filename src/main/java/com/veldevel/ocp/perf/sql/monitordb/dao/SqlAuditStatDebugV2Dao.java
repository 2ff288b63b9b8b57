/*
 * Debug reads over SQL-audit stats, with the same signatures as SqlAuditStatDebugDao: stat keys
 * from the audit and text sources, a tenant summary, and tenant and cluster top lists.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatKey;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextMissing;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditStatTestParam;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SqlAuditStatDebugV2Dao {

    List<SqlAuditStatKey> queryAllFromSqlAudit(QuerySqlTextMissing query);

    List<SqlAuditStatKey> queryAllFromSqlText(QuerySqlTextMissing query);

    /**
     * Returns one entity or null, and MyBatis throws if more than one row comes back.
     */
    SqlAuditStatEntity queryTenantSummaryForReport(SqlAuditStatTestParam param);

    List<SqlAuditStatEntity> queryTenantTopForReport(SqlAuditStatTestParam param);

    List<SqlAuditStatEntity> queryClusterTopForReport(SqlAuditStatTestParam param);
}
