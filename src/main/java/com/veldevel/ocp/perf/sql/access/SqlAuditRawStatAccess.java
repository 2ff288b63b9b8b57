/*
 * Reads SQL audit raw statistics in three ways: grouped by database, user and SQL id; as lists in
 * full, sql-list or simplified form; and as per-tenant high-risk statistics.
 */
package com.veldevel.ocp.perf.sql.access;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatForHighRiskSqlEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryHighRiskSqlAuditStatParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;

import java.util.List;

public interface SqlAuditRawStatAccess {

    List<SqlAuditRawStatEntity> queryGroupByDbUserSqlId(QuerySqlAuditRawStatGroupBy query);

    /**
     * queryList, queryListForSqlList and querySimplifiedList all take the same
     * QuerySqlAuditRawStatList, so one built query can feed any of them.
     */
    List<SqlAuditRawStatEntity> queryList(QuerySqlAuditRawStatList query);

    List<SqlAuditRawStatEntity> queryListForSqlList(QuerySqlAuditRawStatList query);

    List<SqlAuditRawStatEntity> querySimplifiedList(QuerySqlAuditRawStatList query);

    /**
     * Returns its own entity type, unlike the other queries here.
     */
    List<SqlAuditRawStatForHighRiskSqlEntity> queryHighRiskStatByTenant(QueryHighRiskSqlAuditStatParam query);
}
