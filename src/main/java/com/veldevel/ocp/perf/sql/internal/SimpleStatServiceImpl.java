/*
 * Builds slow SQL and anomaly SQL counts over a time window, per cluster through getClusterStat
 * and per tenant of one cluster through getTenantStat. Both fetch grouped counter rows first, then
 * walk the readable clusters or tenants and turn each one's rows into a stat through
 * mapToClusterStat or mapToTenantStat. Slow counts come from the audit sample access, or from the
 * sample service's per-tenant slow SQL query when that option is set. Anomaly counts come from the
 * diagnosis access. Both results drop entries with neither count and cap the slow count at the
 * configured limit.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.perf.sql.SimpleStatService;
import com.veldevel.ocp.perf.sql.SqlAuditSampleService;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.access.SqlAuditSampleDataAccess;
import com.veldevel.ocp.perf.sql.diag.access.SqlDiagnosisAccess;
import com.veldevel.ocp.perf.sql.entity.TenantAnomalySqlStatEntity;
import com.veldevel.ocp.perf.sql.entity.TenantSlowSqlStatEntity;
import com.veldevel.ocp.perf.sql.entity.TenantStatCounter;
import com.veldevel.ocp.perf.sql.model.ObClusterStat;
import com.veldevel.ocp.perf.sql.model.ObTenantStat;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SimpleStatServiceImpl implements SimpleStatService {

    @Autowired
    private SqlDiagnosisAccess sqlDiagnosisDao;

    @Autowired
    private SqlAuditSampleDataAccess sampleDao;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private SqlAuditSampleService sampleService;

    @Autowired
    private SqlStatProperties properties;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    @Override
    public List<ObClusterStat> getClusterStat(OffsetDateTime startTime, OffsetDateTime endTime, Boolean onlyUserSql,
            Boolean onlyAnomalySql, List<Long> clusterIds) {
        List<ObClusterEntity> clusters;
        // A null or empty id list means every cluster.
        if (CollectionUtils.isEmpty(clusterIds)) {
            clusters = clusterDaoManager.allCluster();
        } else {
            clusters = clusterDaoManager.allCluster().stream().filter(c -> clusterIds.contains(c.getId()))
                    .collect(Collectors.toList());
        }
        // The read permission filter runs after the id filter, so a requested cluster the caller
        // cannot read is dropped without error.
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters, ObClusterEntity::getId);
        Map<Pair<Long, String>, List<TenantSlowSqlStatEntity>> slowSqlCounterMap;
        // When only anomalies are wanted, the slow query is skipped. The empty map then yields
        // null slow counts, so a cluster is kept only if it has anomaly rows.
        if (onlyAnomalySql != null && onlyAnomalySql) {
            slowSqlCounterMap = new HashMap<>();
        } else {
            slowSqlCounterMap = countSlowSqlGroupByTenant(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime),
                    onlyUserSql).stream()
                    .collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
        }
        // Anomaly counts are queried whatever onlyAnomalySql is.
        Map<Pair<Long, String>, List<TenantAnomalySqlStatEntity>> anomalySqlCounterMap =
                countAnomalySqlGroupByTenant(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime), onlyUserSql).stream()
                        .collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));

        return clusters.stream()
                .map(c -> mapToClusterStat(c, slowSqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName())),
                        anomalySqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName()))))
                .filter(c -> c.getAnomalySqlCount() != null || c.getSlowSqlCount() != null)
                .peek(t -> {
                    // Only the slow count is capped. For example, with a limit of 1000 a sum of
                    // 1500 is reported as 1000. The anomaly count is never capped.
                    if (t.getSlowSqlCount() != null && t.getSlowSqlCount() > properties.getSlowSqlLimit()) {
                        t.setSlowSqlCount((long) properties.getSlowSqlLimit());
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * A null flag counts as false. Null cluster id and name are passed, so rows for all clusters
     * come back in one call.
     */
    List<TenantSlowSqlStatEntity> countSlowSqlGroupByTenant(Long startTimeUs, Long endTimeUs, Boolean onlyUserSql) {
        if (onlyUserSql != null && onlyUserSql) {
            return sampleDao.countUserSqlGroupByTenant(startTimeUs, endTimeUs, null, null);
        }
        return sampleDao.countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }

    List<TenantAnomalySqlStatEntity> countAnomalySqlGroupByTenant(Long startTimeUs, Long endTimeUs,
            Boolean onlyUserSql) {
        if (onlyUserSql != null && onlyUserSql) {
            return sqlDiagnosisDao.countUserSqlGroupByTenant(startTimeUs, endTimeUs, null, null);
        }
        return sqlDiagnosisDao.countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }

    /**
     * Cluster-scoped form of the slow count. The cluster's obClusterId and name go to the access
     * layer.
     */
    List<TenantSlowSqlStatEntity> countSlowSqlGroupByTenant(Long startTimeUs, Long endTimeUs, Boolean onlyUserSql,
            Long obClusterId, String clusterName) {
        // unit in us
        if (onlyUserSql != null && onlyUserSql) {
            return sampleDao.countUserSqlGroupByTenant(startTimeUs, endTimeUs, obClusterId, clusterName);
        }
        return sampleDao.countGroupByTenant(startTimeUs, endTimeUs, obClusterId, clusterName);
    }

    /**
     * Counts slow SQL per tenant by running the full slow SQL query for each tenant and taking the
     * size of the returned list. This path ignores onlyUserSql and skips the tenant named sys in
     * any letter case, so sys never gets a slow count here.
     */
    List<TenantSlowSqlStatEntity> countSlowSqlGroupByTenantExplicitly(OffsetDateTime startTime, OffsetDateTime endTime,
            Long clusterId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        List<ObTenantEntity> tenants = cluster.getTenants().stream()
                .filter(t -> !"sys".equalsIgnoreCase(t.getName()))
                .collect(Collectors.toList());
        // One builder is shared by all tenants. tenantId is overwritten before each build, so each
        // query gets its own tenant.
        QueryTopSqlParam.Builder builder =
                QueryTopSqlParam.builder()
                        .clusterId(clusterId)
                        .startTime(startTime)
                        .endTime(endTime);
        return tenants.stream()
                .map(t -> new TenantSlowSqlStatEntity(cluster.getObClusterId(),
                        cluster.getName(),
                        t.getObTenantId(),
                        (long) sampleService.slowSql(builder.tenantId(t.getId()).build()).size()))
                .collect(Collectors.toList());
    }

    /**
     * Cluster-scoped form of the anomaly count. It has the same user-only switch as the slow
     * count.
     */
    List<TenantAnomalySqlStatEntity> countAnomalySqlGroupByTenant(Long startTimeUs, Long endTimeUs, Boolean onlyUserSql,
            Long obClusterId, String clusterName) {
        if (onlyUserSql != null && onlyUserSql) {
            return sqlDiagnosisDao.countUserSqlGroupByTenant(startTimeUs, endTimeUs, obClusterId, clusterName);
        }
        return sqlDiagnosisDao.countGroupByTenant(startTimeUs, endTimeUs, obClusterId, clusterName);
    }

    @Override
    public List<ObTenantStat> getTenantStat(OffsetDateTime startTime, OffsetDateTime endTime, Long clusterId,
            Boolean onlyUserSql, Boolean onlyAnomalySql) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // Fails with OB_CLUSTER_ID_NOT_FOUND when no cluster entity comes back. This must happen
        // before its obClusterId and name are read.
        ExceptionUtils.require(cluster != null, ErrorCodes.OB_CLUSTER_ID_NOT_FOUND, clusterId);
        Long obClusterId = cluster.getObClusterId();
        String name = cluster.getName();
        Map<Long, List<TenantSlowSqlStatEntity>> slowSqlCounterMap;
        if (onlyAnomalySql != null && onlyAnomalySql) {
            slowSqlCounterMap = new HashMap<>();
        } else {
            // The explicit path costs one slow SQL query per tenant. The default path is a single
            // grouped count query.
            if (properties.isCountSlowSqlExplicitly()) {
                log.info("Count slow sql explicitly");
                slowSqlCounterMap = countSlowSqlGroupByTenantExplicitly(startTime, endTime, clusterId).stream()
                        .collect(Collectors.groupingBy(TenantStatCounter::getObTenantId));
            } else {
                log.info("Count slow sql by sql");
                slowSqlCounterMap =
                        countSlowSqlGroupByTenant(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime), onlyUserSql,
                                obClusterId, name)
                                .stream()
                                .collect(Collectors.groupingBy(TenantStatCounter::getObTenantId));
            }
        }
        // Anomaly counts are always queried. Only the slow side depends on onlyAnomalySql.
        Map<Long, List<TenantAnomalySqlStatEntity>> anomalySqlCounterMap =
                countAnomalySqlGroupByTenant(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime), onlyUserSql,
                        obClusterId, name).stream()
                        .collect(Collectors.groupingBy(TenantStatCounter::getObTenantId));

        // Keeps tenants whose cluster's internal id equals clusterId. clusterId is dereferenced
        // here, so it must be non-null.
        List<ObTenantEntity> tenants = tenantDaoManager.listAllTenant().stream()
                .filter(t -> clusterId.equals(t.getObCluster().getId()))
                .collect(Collectors.toList());
        tenants = resourceFilterHelper.getAccessibleResources("TENANT:READ", tenants, ObTenantEntity::getId);

        // Both maps are looked up by obTenantId. A readable tenant with no rows gets null counts
        // and is dropped by the next filter.
        return tenants.stream()
                .map(t -> mapToTenantStat(t, slowSqlCounterMap.get(t.getObTenantId()),
                        anomalySqlCounterMap.get(t.getObTenantId())))
                .filter(t -> t.getAnomalySqlCount() != null || t.getSlowSqlCount() != null)
                .peek(t -> {
                    // Caps the slow count at the configured limit, as in getClusterStat.
                    if (t.getSlowSqlCount() != null && t.getSlowSqlCount() > properties.getSlowSqlLimit()) {
                        t.setSlowSqlCount((long) properties.getSlowSqlLimit());
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Sums counts only for rows whose obTenantId belongs to this cluster's tenants. For example,
     * with tenants 1001 and 1002 and rows 1001:3, 1002:4 and 1003:5, the sum is 7. A null or empty
     * row list leaves that count unset rather than zero.
     */
    ObClusterStat mapToClusterStat(ObClusterEntity cluster, List<TenantSlowSqlStatEntity> tenantStatsOfSlowSql,
            List<TenantAnomalySqlStatEntity> tenantStatsOfAnomalySql) {
        ObClusterStat.ObClusterStatBuilder builder = ObClusterStat.builder()
                .clusterId(cluster.getId())
                .clusterName(cluster.getName());

        List<Long> tenantIds = cluster.getTenants()
                .stream()
                .map(ObTenantEntity::getObTenantId)
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(tenantStatsOfAnomalySql)) {
            long sum = tenantStatsOfAnomalySql.stream()
                    .filter(t -> tenantIds.contains(t.getObTenantId()))
                    .mapToLong(TenantStatCounter::getCount)
                    .sum();
            builder.anomalySqlCount(sum);
        }

        if (CollectionUtils.isNotEmpty(tenantStatsOfSlowSql)) {
            long sum = tenantStatsOfSlowSql.stream()
                    .filter(t -> tenantIds.contains(t.getObTenantId()))
                    .mapToLong(TenantStatCounter::getCount)
                    .sum();
            builder.slowSqlCount(sum);
        }
        return builder.build();
    }

    /**
     * Takes the count of any one row rather than summing. This relies on the grouping yielding one
     * row per tenant; if there were several, only one count would be used. A null or empty list
     * leaves the count unset.
     */
    ObTenantStat mapToTenantStat(ObTenantEntity tenant, List<TenantSlowSqlStatEntity> tenantStatsOfSlowSql,
            List<TenantAnomalySqlStatEntity> tenantStatsOfAnomalySql) {
        ObTenantStat.ObTenantStatBuilder builder = ObTenantStat.builder()
                .tenantId(tenant.getId())
                .tenantName(tenant.getName());

        if (CollectionUtils.isNotEmpty(tenantStatsOfAnomalySql)) {
            tenantStatsOfAnomalySql.stream()
                    .mapToLong(TenantStatCounter::getCount)
                    .findAny()
                    .ifPresent(builder::anomalySqlCount);
        }

        if (CollectionUtils.isNotEmpty(tenantStatsOfSlowSql)) {
            tenantStatsOfSlowSql.stream()
                    .mapToLong(TenantStatCounter::getCount)
                    .findAny()
                    .ifPresent(builder::slowSqlCount);
        }
        return builder.build();
    }
}
