package com.veldevel.ocp.perf.sql.internal.alarm.collector;

import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.perf.sql.access.SqlAuditSampleDataAccess;
import com.veldevel.ocp.perf.sql.alarm.SqlAlarmDataCollector;
import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SlowSqlAlarmDataCollector implements SqlAlarmDataCollector {

    @Autowired
    private SqlAuditSampleDataAccess sqlAuditSampleDataAccess;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    /**
     * Delegates to the slow-SQL query; the result list is returned as collectSlowSqlAlarmData gives it.
     */
    @Override
    public List<SqlAlarmDataAggregateEntity> collect(Long clusterId, Long tenantId, Interval scanTimeInterval) {
        return collectSlowSqlAlarmData(clusterId, tenantId, scanTimeInterval);
    }

    /**
     * Converts the scan window to microseconds and counts slow SQL for one tenant in one cluster.
     */
    public List<SqlAlarmDataAggregateEntity> collectSlowSqlAlarmData(Long clusterId, Long tenantId,
            Interval timeIntervals) {
        Long startTimeUs = TimeUtils.toUs(timeIntervals.start);
        Long endTimeUs = TimeUtils.toUs(timeIntervals.end);
        // The cluster and tenant are looked up to pass their OB ids and the cluster name to the
        // slow-SQL query, as the sample store keys its rows by them.
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        String clusterName = obClusterEntity.getName();
        List<Long> tenantIds = new ArrayList<>();
        // The query takes a list of tenants; this collector always asks for exactly one.
        tenantIds.add(tenantDaoManager.nullSafeGetTenantByTenantId(clusterId, tenantId).getObTenantId());
        List<SqlAlarmDataAggregateEntity> slowSqlStatEntities = sqlAuditSampleDataAccess.queryTenantSlowSqlCountForAlarm(
                obClusterEntity.getObClusterId(), clusterName, startTimeUs, endTimeUs, tenantIds);
        // The counts are kept under this program's cluster and tenant ids, which the alarm metrics
        // are read with.
        slowSqlStatEntities.forEach(e -> {
            e.setObClusterId(clusterId);
            e.setObTenantId(tenantId);
        });
        return slowSqlStatEntities;
    }

}
