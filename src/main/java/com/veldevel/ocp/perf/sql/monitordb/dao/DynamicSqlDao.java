/*
 * MyBatis mapper that writes dynamic-SQL entities as a batch and looks up SQL ids for a statement
 * id within a cluster, tenant and database over a Long time range.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.DynamicSqlEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DynamicSqlDao {

    void batchReplaceInto(List<DynamicSqlEntity> entities);

    List<String> listSqlIdByStatementId(Long obClusterId, String clusterName, Long obTenantId, String dbName,
            String statementId, Long startTimeUs, Long endTimeUs);

    /**
     * Returns a single String, so it is null when no row matches, and MyBatis throws if the
     * statement yields several rows.
     */
    String getAnySqlIdByStatementId(Long obClusterId, String clusterName, Long obTenantId, String dbName,
            String statementId, Long startTimeUs, Long endTimeUs);
}
