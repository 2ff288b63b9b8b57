/*
 * Counts anomaly SQL per tenant for one cluster over a Long time range, in two forms: one over all
 * rows and one named for user SQL only.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.TenantAnomalySqlStatEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SqlDiagnosisDao {

    /**
     * Time bounds precede the cluster id and name in both methods.
     */
    List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName);

    List<TenantAnomalySqlStatEntity> countUserSqlGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName);
}
