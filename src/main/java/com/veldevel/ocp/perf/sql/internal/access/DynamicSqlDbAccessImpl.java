/*
 * Spring service that passes dynamic SQL reads and writes straight to DynamicSqlDao, forwarding
 * every argument unchanged with no filtering or merging.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.DynamicSqlAccess;
import com.veldevel.ocp.perf.sql.entity.DynamicSqlEntity;
import com.veldevel.ocp.perf.sql.monitordb.dao.DynamicSqlDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DynamicSqlDbAccessImpl implements DynamicSqlAccess {

    @Autowired
    private DynamicSqlDao dynamicSqlDao;

    /**
     * Hands the whole list to the DAO in a single call.
     */
    public void batchReplaceInto(List<DynamicSqlEntity> entities) {
        dynamicSqlDao.batchReplaceInto(entities);
    }

    @Override
    public List<String> listSqlIdByStatementId(Long obClusterId, String clusterName, Long obTenantId,
            String dbName, String statementId, Long startTimeUs, Long endTimeUs) {
        return dynamicSqlDao.listSqlIdByStatementId(obClusterId, clusterName, obTenantId, dbName, statementId,
                startTimeUs, endTimeUs);
    }

    /**
     * Takes the same cluster, tenant, database, statement and time window filters as
     * listSqlIdByStatementId but returns a single sql id instead of the full list.
     */
    @Override
    public String getAnySqlIdByStatementId(Long obClusterId, String clusterName, Long obTenantId,
            String dbName, String statementId, Long startTimeUs, Long endTimeUs) {
        return dynamicSqlDao.getAnySqlIdByStatementId(obClusterId, clusterName, obTenantId, dbName, statementId,
                startTimeUs, endTimeUs);
    }
}
