/*
 * Reads SQL-audit samples: grouped stats by database, user and SQL id (from sample rows or from a
 * statistics source), sample and raw-text lists, counts, slow-SQL rows for alarms, one sample by
 * trace id, and per-tenant counts.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.SlowSqlAlarmEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.sql.entity.TenantSlowSqlStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleEntityParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleList;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleRawTextList;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SqlAuditSampleDao {

    void deleteAll();

    List<SqlAuditRawStatEntity> queryGroupByDbUserSqlId(QuerySqlAuditSampleGroupBy query);

    List<SqlAuditRawStatEntity> queryGroupByDbUserSqlIdFromStatistics(QuerySqlAuditSampleGroupBy query);

    List<SqlAuditSampleEntity> queryList(QuerySqlAuditSampleList query);

    List<SqlAuditSampleEntity> querySampleRawTextList(QuerySqlAuditSampleRawTextList query);

    /**
     * This count is a Long while queryCountFromStatistics returns an Integer for the same
     * parameter type, so callers convert before comparing them.
     */
    Long queryCount(QuerySqlAuditSampleGroupBy query);

    Integer queryCountFromStatistics(QuerySqlAuditSampleGroupBy query);

    List<SlowSqlAlarmEntity> querySlowSqlForAlarmFromStatistics(QuerySqlAuditSampleGroupBy query);

    /**
     * Returns one sample or null, and MyBatis throws if more than one row matches.
     */
    SqlAuditSampleEntity queryByTraceId(QuerySqlAuditSampleEntityParam query);

    /**
     * The two tenant-count methods take the time range before the cluster, while
     * queryTenantSlowSqlCountForAlarm takes the cluster first, so positional callers must follow
     * each order.
     */
    List<TenantSlowSqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName);

    List<TenantSlowSqlStatEntity> countUserSqlGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName);

    List<SqlAlarmDataAggregateEntity> queryTenantSlowSqlCountForAlarm(Long obClusterId, String clusterName,
            Long startTimeUs, Long endTimeUs, List<Long> tenantIds);
}
