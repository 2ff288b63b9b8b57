/*
 * Stores aggregated SQL alarm data in batches. It reads the data back by cluster, time window, SQL
 * type and tenant list.
 */
package com.veldevel.ocp.perf.sql.access;

import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;

import java.util.List;

public interface SqlAlarmDataAggregateAccess {

    void batchSave(List<SqlAlarmDataAggregateEntity> list);

    List<SqlAlarmDataAggregateEntity> query(Long clusterId, String clusterName, Long startTimeUs, Long endTimeUs,
            String sqlType, List<Long> tenantList);
}
