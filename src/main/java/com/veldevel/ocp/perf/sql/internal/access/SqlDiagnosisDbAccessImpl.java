/*
 * Database-backed SqlDiagnosisAccess. Both counts forward their four arguments unchanged and in
 * the same order to SqlDiagnosisDao, so the window bounds and cluster matching follow the DAO's
 * queries.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.diag.access.SqlDiagnosisAccess;
import com.veldevel.ocp.perf.sql.entity.TenantAnomalySqlStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlDiagnosisDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlDiagnosisDbAccessImpl implements SqlDiagnosisAccess {

    @Autowired
    private SqlDiagnosisDao sqlDiagnosisDao;

    @Override
    public List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName) {
        return sqlDiagnosisDao.countGroupByTenant(startTimeUs, endTimeUs, obClusterId, clusterName);
    }

    /**
     * Takes the same arguments as countGroupByTenant but calls a separate DAO query.
     */
    @Override
    public List<TenantAnomalySqlStatEntity> countUserSqlGroupByTenant(Long startTimeUs, Long endTimeUs,
            Long obClusterId, String clusterName) {
        return sqlDiagnosisDao.countUserSqlGroupByTenant(startTimeUs, endTimeUs, obClusterId, clusterName);
    }
}
