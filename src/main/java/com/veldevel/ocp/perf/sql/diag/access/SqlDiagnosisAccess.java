/*
 * Read access to per-tenant counts of anomaly SQL in one cluster over a microsecond time window.
 */
package com.veldevel.ocp.perf.sql.diag.access;

import com.veldevel.ocp.perf.sql.entity.TenantAnomalySqlStatEntity;

import java.util.List;

public interface SqlDiagnosisAccess {

    List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName);

    /**
     * Takes the same window and cluster arguments as countGroupByTenant.
     */
    List<TenantAnomalySqlStatEntity> countUserSqlGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName);
}
