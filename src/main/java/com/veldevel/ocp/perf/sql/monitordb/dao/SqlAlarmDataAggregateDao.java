/*
 * Writes aggregated SQL alarm rows as a batch and reads them back for a cluster, a Long time
 * range, a SQL type and a tenant list.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SqlAlarmDataAggregateDao {

    void batchSave(List<SqlAlarmDataAggregateEntity> list);

    /**
     * An empty list comes back, not null, when no row matches.
     */
    List<SqlAlarmDataAggregateEntity> query(Long clusterId, String clusterName, Long startTimeUs, Long endTimeUs,
            String sqlType, List<Long> tenantList);
}
