/*
 * Collects slow-SQL statistics per OB cluster and saves them as SqlAggregateData records for SQL
 * alarms. For each cluster, collect reads a per-cluster sample-id marker from AlarmTaskExecuteId
 * and queries samples for that id through SqlAuditSampleDataAccess. It then drops excluded
 * cluster/tenant pairs and expired rows, enriches each row with tenant, database, user and SQL
 * text, and batch-saves tags and fields. The marker is written back in a finally block, so once
 * rows are fetched it moves to their largest id even if later steps fail. A shared ContinualEvent
 * records failures and makes later runs skip clusters while it reports continual occurrence.
 */
package com.veldevel.ocp.perf.sql.internal.alarm;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.ISqlAggregateDataService;
import com.veldevel.ocp.alarm.helper.AlarmTaskExecuteId;
import com.veldevel.ocp.alarm.model.SqlAggregateData;
import com.veldevel.ocp.alarm.model.SqlAlarmType;
import com.veldevel.ocp.common.event.ContinualEvent;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ClusterTenantMatchHelper;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.perf.sql.SqlInfoCacheService;
import com.veldevel.ocp.perf.sql.access.SqlAuditSampleDataAccess;
import com.veldevel.ocp.perf.sql.entity.SlowSqlAlarmEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class SlowSqlDataSource {

    /**
     * One instance serves every cluster, so a failure on any cluster counts toward skipping all of
     * them.
     */
    private final ContinualEvent continualEvent = new ContinualEvent(3, 300);

    @Autowired
    private SqlAuditSampleDataAccess sqlAuditSampleDataAccess;

    @Autowired
    private ISqlAggregateDataService sqlAggregateDataService;

    @Autowired
    private SqlInfoCacheService sqlInfoCacheService;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    /**
     * Matchers built from the exclude-list property; updateExcludeMatcher replaces the whole list
     * whenever that property's string changes.
     */
    private List<Function<String, Boolean>[]> excludeClusterTenantMatchers = new ArrayList<>();
    /**
     * The exclude-list string the matchers were last built from; comparing against it avoids
     * reparsing on every row.
     */
    private String currentSlowSqlDataSourceExcludeOBClusters;


    @VisibleForTesting
    protected Boolean isExcludeObClusterTenant(String obClusterName, String tenantName) {
        // Refreshing before each check lets a property change take effect on the next row checked.
        this.updateExcludeMatcher();
        return ClusterTenantMatchHelper.isObClusterTenantMatch(obClusterName, tenantName, excludeClusterTenantMatchers);
    }

    private void updateExcludeMatcher() {
        // An identical reference or an equal string returns early. Otherwise the new value is
        // cached and the matchers are rebuilt, one per comma-separated entry.
        if (propertyManager.getSlowSqlDataSourceExcludeOBClusterList()
                == currentSlowSqlDataSourceExcludeOBClusters
                || propertyManager.getSlowSqlDataSourceExcludeOBClusterList()
                .equals(currentSlowSqlDataSourceExcludeOBClusters)) {
            return;
        } else {
            currentSlowSqlDataSourceExcludeOBClusters = propertyManager.getSlowSqlDataSourceExcludeOBClusterList();
        }
        // The string is split on commas without trimming, so parseNameMatcher receives each entry
        // exactly as written.
        excludeClusterTenantMatchers = ClusterTenantMatchHelper
                .parseNameMatcher(Arrays
                        .asList(propertyManager.getSlowSqlDataSourceExcludeOBClusterList()
                        .split(",")));
    }

    public void collect(List<ObClusterOverviewEntity> clusters, OffsetDateTime now) {
        // Clusters run one after another, and collectClusterSlowSql catches its own exceptions, so
        // one failing cluster does not stop the loop.
        for (ObClusterOverviewEntity cluster : clusters) {
            collectClusterSlowSql(cluster, now);
        }
    }

    private void collectClusterSlowSql(ObClusterOverviewEntity cluster, OffsetDateTime now) {
        // The key joins the class and the cluster name, so each cluster keeps its own marker,
        // which starts at 0 when none is stored.
        String slowSqlExecuteIdKey = getCurrentExecuteIdKey(cluster.getName());
        Long slowSqlId = AlarmTaskExecuteId
                .getCurrentExecuteId(slowSqlExecuteIdKey, 0L);
        // Defaults to the current id, so a return or failure before the maximum is computed writes
        // the same marker back.
        Long slowSqlNextId = slowSqlId;
        try {
            // While the breaker reports continual failures against the configured seconds, the
            // cluster is skipped; the finally block still rewrites the unchanged marker.
            if (continualEvent
                    .isContinualOccurred(now, propertyManager.getSlowSqlDataSourceCircuitBreakerSeconds())) {
                return;
            }
            List<SlowSqlAlarmEntity> data = querySlowSqlStat(cluster, slowSqlId);
            if (CollectionUtils.isEmpty(data)) {
                log.debug("query SlowSqlData of obCluster {} for {}, result is empty.", cluster.getName(), slowSqlId);
                return;
            }
            // Collectors.toMap throws IllegalStateException if two tenants share an obTenantId.
            // That exception is caught below while slowSqlNextId is still the old id, so the same
            // rows are queried again next run.
            List<ObTenantEntity> tenantList = tenantDaoManager.listTenant(cluster.getId());
            Map<Long, ObTenantEntity> tenantMap =
                    tenantList.stream().collect(Collectors.toMap(ObTenantEntity::getObTenantId, Function.identity()));
            // get nextId for next execution
            slowSqlNextId = data.stream().max(Comparator.comparing(t -> t.getId()))
                    .get().getId();
            // The marker is set from all fetched rows before filtering, so rows dropped here are
            // not behind the next run's starting id. Exclusion uses the tenant name when known and
            // the numeric tenant id otherwise. A row is kept only if it ends after now minus the
            // expiry seconds: with 600 seconds and now at 12:10, a row ending at 12:05 passes and
            // one ending at 11:59 is dropped.
            List<SlowSqlAlarmEntity> includeData = data.stream().filter(t -> !isExcludeObClusterTenant(
                    t.clusterName,
                    tenantMap.containsKey(t.getObTenantId()) ? tenantMap.get(t.getObTenantId()).getName()
                            : t.getObTenantId().toString()))
                    .filter(t -> now.minusSeconds(propertyManager.getQuerySlowSqlExpiredSeconds())
                            .isBefore(TimeUtils.usToMicroUtc(t.getEndTimeUs())))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(includeData)) {
                log.info("query SlowSqlData of obCluster {}, exclude result is empty.",
                        cluster.getName());
                return;
            }
            // Enrichment may consult the SQL info cache and database once per row.
            List<SqlAggregateData> collectData =
                    convertSlowSqlsToAggregatedData(includeData, cluster, tenantMap);
            sqlAggregateDataService.batchSave(collectData);
            log.info("collect SlowSqlData for {}, save {} to SqlAggregateData", cluster.getName(),
                    collectData.size());
        } catch (Exception e) {
            log.error("collect SlowSqlData exception occurred", e);
            continualEvent.eventOccurred(now);
        } finally {
            // Runs on every exit path, including the breaker skip, the empty-result returns and
            // caught exceptions.
            AlarmTaskExecuteId.setCurrentExecuteId(slowSqlExecuteIdKey, slowSqlNextId);
        }
    }

    private List<SlowSqlAlarmEntity> querySlowSqlStat(ObClusterOverviewEntity cluster, Long id) {
        QuerySqlAuditSampleGroupBy queryParam = buildQueryParam(cluster, id);
        log.debug("query param for slowSqlStat {}", queryParam);
        // A count of zero or less returns null, which the caller treats as an empty result; a null
        // count would throw on unboxing.
        Integer sqlCountFromStatistics = sqlAuditSampleDataAccess.queryCountFromStatistics(queryParam);
        if (sqlCountFromStatistics <= 0) {
            log.info("query sqlCount of obCluster {} for slowSqlStat, sql count is 0.", cluster.getName());
            return null;
        }
        return sqlAuditSampleDataAccess.querySlowSqlForAlarmFromStatistics(queryParam);
    }

    private QuerySqlAuditSampleGroupBy buildQueryParam(ObClusterOverviewEntity cluster,Long id) {
        boolean includeInner = propertyManager.getQuerySlowsqlStatIncludeInner();
        // Tenant id and both time bounds are fixed at 0, so the query is keyed by cluster and id.
        // The timeout property is multiplied by 1000 * 1000, so 10 becomes 10,000,000.
        return QuerySqlAuditSampleGroupBy.builder()
                .obClusterId(cluster.getObClusterId())
                .clusterName(cluster.getName())
                .obTenantId(0L)
                .startTimeUs(0L)
                .endTimeUs(0L)
                .timeout(propertyManager.getSlowSqlAlarmQueryTimeOutSec() * 1000 * 1000)
                .limit(propertyManager.getQuerySlowsqlLimit())
                .id(id)
                .includeInner(includeInner)
                .build();
    }

    private List<SqlAggregateData> convertSlowSqlsToAggregatedData(List<SlowSqlAlarmEntity> data,
            ObClusterOverviewEntity cluster, Map<Long, ObTenantEntity> tenantMap) {
        // One epoch-second timestamp, taken at conversion time rather than from the rows, is
        // shared by every record in the batch.
        long timestamp = System.currentTimeMillis() / 1000;
        return data.stream().map(t -> {
            // The tenant name falls back to the numeric tenant id when the tenant is missing from
            // the cluster's tenant list.
            t.setTenantName(
                    tenantMap.get(t.getObTenantId()) != null ? tenantMap.get(t.getObTenantId()).getName()
                            : t.getObTenantId().toString());
            // A lookup failure is logged and swallowed, leaving database, user and SQL text as the
            // row already held them, so one bad row does not drop the batch.
            try {
                SqlInfo sqlInfo = sqlInfoCacheService.getFromCacheAndDB(buildSqlAuditRawStatEntity(t));
                t.setDbName(sqlInfo != null ? sqlInfo.dbName : "");
                t.setUserName(sqlInfo != null ? sqlInfo.userName : "");
                t.setQuerySql(sqlInfo != null ? sqlInfo.getStatement() : "");
            } catch (Exception e) {
                log.error("getFromCacheAndDB, slowSql {} , get exception", t, e);
            }
            SqlAggregateData sqlAggregateData = new SqlAggregateData();
            sqlAggregateData.setTimestamp(timestamp);
            sqlAggregateData.setTags(getTags(t, cluster.getId(), tenantMap.get(t.getObTenantId())));
            sqlAggregateData.setFields(getFields(t));
            return sqlAggregateData;
        }).collect(Collectors.toList());
    }

    /**
     * Only the fields that identify the SQL are copied; every other field keeps the builder's
     * default.
     */
    private SqlAuditRawStatEntity buildSqlAuditRawStatEntity(SlowSqlAlarmEntity slowSql) {
        return SqlAuditRawStatEntity.builder()
                .startTimeUs(slowSql.getStartTimeUs())
                .endTimeUs(slowSql.getEndTimeUs())
                .obClusterId(slowSql.getObClusterId())
                .obTenantId(slowSql.getObTenantId())
                .clusterName(slowSql.getClusterName())
                .sqlId(slowSql.getSqlId())
                .obDbId(slowSql.getObDbId())
                .build();
    }

    private String getCurrentExecuteIdKey(String obCluster) {
        return String.format("%s-%s", SlowSqlDataSource.class, obCluster);
    }

    /**
     * Microsecond durations stored under _ms names are divided by 1000, so 2,500,000 becomes
     * 2500.0, while start and end times stay in microseconds. A null getter value throws when
     * doubleValue is called on it.
     */
    private Map<String, Double> getFields(SlowSqlAlarmEntity data) {
        Map<String, Double> fields = new HashMap<>();
        fields.put("start_time_us", data.getStartTimeUs().doubleValue());
        fields.put("end_time_us", data.getEndTimeUs().doubleValue());
        fields.put("execution_count", data.getExec().doubleValue());
        fields.put("avg_affected_rows", data.getAvgAffectedRows().doubleValue());
        fields.put("max_affected_rows", data.getMaxAffectedRows().doubleValue());
        fields.put("return_rows", data.getReturnRows().doubleValue());
        fields.put("max_return_rows", data.getMaxReturnRows().doubleValue());
        fields.put("avg_return_rows", data.getAvgReturnRows().doubleValue());
        fields.put("total_waits", data.getTotalWaits().doubleValue());
        fields.put("avg_total_wait_time_ms", data.getAvgTotalWaitTimeUs().doubleValue() / 1000);
        fields.put("max_total_wait_time_ms", data.getMaxTotalWaitTimeUs().doubleValue() / 1000);
        fields.put("remote_plan_count", data.getRemotePlanCount().doubleValue());
        fields.put("dist_plan_count", data.getDistPlanCount().doubleValue());
        fields.put("avg_elapsed_time_ms", data.getAvgElapsedTimeUs().doubleValue() / 1000);
        fields.put("max_elapsed_time_ms", data.getMaxElapsedTimeUs().doubleValue() / 1000);
        return fields;
    }

    private Map<String, String> getTags(SlowSqlAlarmEntity data, Long clusterId, ObTenantEntity tenant) {
        Map<String, String> tags = new HashMap<>();
        tags.put("ob_cluster_name", data.getClusterName());
        tags.put("ob_cluster_id", data.getObClusterId().toString());
        tags.put("cluster_id", clusterId.toString());
        tags.put("ob_tenant_id", data.getObTenantId().toString());
        tags.put("tenant_name", data.getTenantName());
        // tenant_id is left blank when the tenant was not found.
        tags.put("tenant_id", tenant == null ? "" : tenant.getId().toString());
        tags.put("sql_id", data.getSqlId());
        // SQL text longer than 2000 characters keeps only its first 2000, so a 2500-character
        // statement keeps characters 0 to 1999; text that StringUtils reports as empty is stored
        // unchanged.
        tags.put("query_sql", StringUtils.isEmpty(data.getQuerySql()) ? data.getQuerySql()
                : (data.getQuerySql().length() > 2000 ? data.getQuerySql().substring(0, 2000) : data.getQuerySql()));
        tags.put("ob_db_id", data.getObDbId().toString());
        tags.put("database", data.getDbName());
        tags.put("ob_server_id", data.getObServerId().toString());
        tags.put("ob_user_id", data.getObUserId().toString());
        tags.put("user_name", data.getUserName());
        // Times are converted from microseconds to UTC and then formatted as local strings.
        tags.put("start_time", TimeUtils.toLocalString(TimeUtils.usToUtc(data.getStartTimeUs())));
        tags.put("end_time", TimeUtils.toLocalString(TimeUtils.usToUtc(data.getEndTimeUs())));
        tags.put("sql_alarm_type", SqlAlarmType.SlowSql.toString());
        // The sample id links the alarm record to the same id that sets the next-run marker.
        tags.put("slow_sql_data_id", data.getId().toString());
        return tags;
    }

}
