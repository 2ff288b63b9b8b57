/*
 * Fetches per-tenant SQL alarm counts for one cluster over a time window and, when asked, keeps
 * only the rows that reach each tenant's configured threshold. getSqlMetricForAlarm converts the
 * window to microseconds and resolves the cluster name. It passes both to querySqlMetricInfo,
 * which reads the aggregate rows and maps each one to a SqlAlarmMetricInfo. The result goes
 * through getAlarmDataFilterByThresHold only when isAlarm is true.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.data.access.sql.OasSqlAlarmThresholdAccess;
import com.veldevel.ocp.perf.sql.SqlAlarmMetricService;
import com.veldevel.ocp.perf.sql.access.SqlAlarmDataAggregateAccess;
import com.veldevel.ocp.perf.sql.entity.OasSqlAlarmThresholdEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;
import com.veldevel.ocp.perf.sql.model.SqlAlarmMetricInfo;
import com.veldevel.ocp.perf.sql.param.BatchQuerySqlAlarmMetricRequest;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SqlAlarmMetricServiceImpl implements SqlAlarmMetricService {

    @Autowired
    SqlAlarmDataAggregateAccess sqlAlarmDataAggregateAccess;
    @Autowired
    OasSqlAlarmThresholdAccess oasSqlAlarmThresholdAccess;
    @Autowired
    ClusterDaoManager clusterDaoManager;

    // Tenants without a configured threshold are compared against this value.
    private static final Integer MAX_THRESHOLD = Integer.MAX_VALUE;

    @Override
    public List<SqlAlarmMetricInfo> getSqlMetricForAlarm(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime,
            String sqlAlarmType, BatchQuerySqlAlarmMetricRequest param, Boolean isAlarm) {
        List<SqlAlarmMetricInfo> resList = new ArrayList<>();
        List<Long> tenantList = param.getTenantList();
        Long startTimeUs = TimeUtils.toUs(startTime);
        Long endTimeUs = TimeUtils.toUs(endTime);
        // The cluster name from this lookup is passed to the aggregate query together with the id.
        ObClusterEntity entity = getClusterByClusterId(clusterId);
        log.info("query SQL Metric Data with:{}, {}, {}, {}, {},{}", clusterId, entity.getName(), startTimeUs, endTimeUs,
                sqlAlarmType, tenantList);
        List<SqlAlarmMetricInfo> subList = querySqlMetricInfo(clusterId, entity.getName(), startTimeUs, endTimeUs,
                sqlAlarmType, tenantList);
        resList.addAll(subList);
        if (isAlarm) {
            // The threshold lookup uses the same cluster, alarm type and tenant list as the
            // aggregate query, so a tenant's threshold lines up with that tenant's rows.
            resList = getAlarmDataFilterByThresHold(clusterId, sqlAlarmType, tenantList, resList);
        }
        return resList;
    }

    public List<SqlAlarmMetricInfo> querySqlMetricInfo(Long clusterId, String clusterName, Long startTimeUs,
            Long endTimeUs, String sqlType,
            List<Long> tenantList) {
        List<SqlAlarmDataAggregateEntity> entityList =
                sqlAlarmDataAggregateAccess.query(clusterId, clusterName, startTimeUs, endTimeUs, sqlType, tenantList);
        log.info("get AlarmEntityList:{}", entityList);
        List<SqlAlarmMetricInfo> resList =
                entityList.stream().map(this::convertToSqlAlarmMetricInfo).collect(Collectors.toList());
        log.info("get resList:{}", resList);
        return resList;
    }

    public ObClusterEntity getClusterByClusterId(Long clusterId) {
        return clusterDaoManager.nullSafeGetCluster(clusterId);
    }

    public SqlAlarmMetricInfo convertToSqlAlarmMetricInfo(SqlAlarmDataAggregateEntity entity) {
        SqlAlarmMetricInfo info = new SqlAlarmMetricInfo();
        info.setClusterId(entity.getObClusterId());
        info.setCount(entity.getCount());
        info.setTenantId(entity.getObTenantId());
        info.setSqlType(entity.getSqlAlarmType());
        // The stored start time is in microseconds and is turned back into a date-time by the same
        // utility that produced the query bounds.
        info.setStartTime(TimeUtils.usToMicroUtc(entity.getStartTimeUs()));
        return info;
    }

    public List<SqlAlarmMetricInfo> getAlarmDataFilterByThresHold(Long clusterId, String sqlAlarmType,
            List<Long> tenantList, List<SqlAlarmMetricInfo> resList) {
        log.info("Query OasSqlAlarmThresholdEntity with {}, {}, {}", clusterId, sqlAlarmType, tenantList);
        List<OasSqlAlarmThresholdEntity> thresholdEntities =
                oasSqlAlarmThresholdAccess.batchQuery(clusterId, sqlAlarmType, tenantList);
        log.info("Query OasSqlAlarmThresholdEntity result:{}", thresholdEntities);
        // Each tenant id may appear only once in the threshold result, because Collectors.toMap
        // throws IllegalStateException on a duplicate key.
        Map<Long, Integer> thresholdMap = thresholdEntities.stream().collect(
                Collectors.toMap(OasSqlAlarmThresholdEntity::getTenantId, e -> e.getThreshold().intValue()));
        log.info("getThresholdMap:{}", thresholdMap);
        return resList.stream()
                .filter(s -> s.getCount() >= thresholdMap.getOrDefault(s.getTenantId(), MAX_THRESHOLD))
                .collect(Collectors.toList());
    }
}
