/*
 * MyBatis mapper over raw SQL-audit statistics. It finds the earliest start and the latest start
 * and end times for a server at a given level, and rolls rows up within an inclusive-named time
 * range, with or without a row limit. It also writes one row or a batch and runs grouped, list,
 * per-SQL, batch and high-risk queries through parameter objects.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatForHighRiskSqlEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryHighRiskSqlAuditStatParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditRawStatBatch;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SqlAuditRawStatDao {

    /**
     * The three time lookups return a boxed Long, which is null when the statement yields no row,
     * so callers must check before unboxing.
     */
    Long selectMinStartTimeUs(Integer timeout, Integer level, Long obClusterId, String clusterName, Long obServerId,
            Long fromIncludedUs);

    Long selectMaxStartTimeUs(Integer timeout, Integer level, Long obClusterId, String clusterName, Long obServerId,
            Long startTimeUs, Long endTimeUs);

    Long selectMaxEndTimeUs(Integer timeout, Integer level, Long obClusterId, String clusterName, Long obServerId,
            Long startTimeUs, Long endTimeUs);

    /**
     * Both rollup methods share their filters and return the int result of the mapped statement.
     * This one adds a primitive int limit, which cannot be null.
     */
    int rollupServerSideWithLimit(Integer timeout, Integer level, Long obClusterId, String clusterName,
            Long obServerId, Long startTimeIncludedUs, Long endTimeIncludedUs, int limit);

    int rollupServerSide(Integer timeout, Integer level, Long obClusterId, String clusterName, Long obServerId,
            Long startTimeIncludedUs, Long endTimeIncludedUs);

    /**
     * replace writes one entity, and saveBatch writes a SqlAuditRawStatBatch holder.
     */
    void replace(SqlAuditRawStatEntity entity);

    void saveBatch(SqlAuditRawStatBatch batch);

    List<SqlAuditRawStatEntity> queryGroupByDbUserSqlId(QuerySqlAuditRawStatGroupBy query);

    List<SqlAuditRawStatEntity> queryGroupByDbUserSqlIdV2(QuerySqlAuditRawStatGroupBy query);

    List<SqlAuditRawStatEntity> queryList(QuerySqlAuditRawStatList query);

    List<SqlAuditRawStatEntity> queryListForSqlList(QuerySqlAuditRawStatList query);

    List<SqlAuditRawStatEntity> querySimplifiedList(QuerySqlAuditRawStatList query);

    /**
     * Returns one entity or null, and MyBatis throws if more than one row matches.
     */
    SqlAuditRawStatEntity queryBySql(QuerySqlAuditRawStatList query);

    List<SqlAuditRawStatEntity> queryByBatch(QuerySqlAuditRawStatList query);

    List<SqlAuditRawStatEntity> queryGroupBySqlId(QuerySqlAuditRawStatGroupBy query);

    /**
     * Takes no parameters, so no cluster, server or time filter comes from the caller.
     */
    void deleteAll();

    /**
     * Returns a primitive int, so MyBatis throws a BindingException if the statement yields null.
     */
    int count();

    List<SqlAuditRawStatForHighRiskSqlEntity> queryHighRiskStatByTenant(QueryHighRiskSqlAuditStatParam query);
}
