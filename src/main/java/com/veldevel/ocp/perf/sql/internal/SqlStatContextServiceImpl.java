/*
 * Resolves the cluster, tenant and server context that SQL statistics code works in, and looks up
 * database ids and names, platform cluster ids, tenant entities and table column and index
 * schemas. Most lookups sit behind Caffeine loading caches: a public method builds a key and calls
 * get, and the matching private loader queries the DAO managers or the cluster itself. Loaders
 * chain through each other: database-name loading goes through the cluster-id cache, tenant
 * loading goes through getClusterId, and schema loading goes through the context cache. init must
 * run before any cache except the table-schema one is used, since those fields stay null until it
 * does.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.database.DbObjectService;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObjectOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObGvDatabase;
import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.perf.sql.SqlStatContextService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.model.TableSchema;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SqlStatContextServiceImpl implements SqlStatContextService {
    /**
     * Upper bound on entries in the table-schema cache.
     */
    private static final int TABLE_SCHEMA_CACHE_SIZE = 1000;
    @Autowired
    private SqlStatProperties sqlStatProperties;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private SystemObOperatorFactory operatorFactory;
    @Resource
    private ObAccessorFactory accessorFactory;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private DbObjectService objectService;

    /**
     * Maps a platform cluster id, tenant id and database name to the database id inside the
     * cluster; filled by the private getObDatabaseId loader.
     */
    private LoadingCache<DbKey, Long> dbObIdCache;
    protected LoadingCache<ObDbKey, String> dbNameCache;
    protected LoadingCache<ClusterKey, Long> clusterCache;
    protected LoadingCache<ObTenantKey, ObTenantEntity> tenantCache;
    protected LoadingCache<ContextKey, SqlStatDataContext> contextCache;
    /**
     * Entries expire one minute after being written and the cache holds at most
     * TABLE_SCHEMA_CACHE_SIZE keys, independent of the configured properties.
     */
    private final LoadingCache<TableKey, TableSchema> tableSchemaCache = Caffeine.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .maximumSize(TABLE_SCHEMA_CACHE_SIZE)
            .build(key -> getTableSchema(key));

    @PostConstruct
    public void init() {
        // Only this cache expires after access rather than after write, so an id that keeps being
        // read stays cached. Sizes and expiry times for every cache here come from
        // SqlStatProperties.
        dbObIdCache = Caffeine.newBuilder().expireAfterAccess(sqlStatProperties.getDbObIdCacheExpiration())
                .maximumSize(sqlStatProperties.getObDbIdCacheSize()).build(key -> getObDatabaseId(key));
        dbNameCache = Caffeine.newBuilder().expireAfterWrite(sqlStatProperties.getDbNameCacheExpiration())
                .maximumSize(sqlStatProperties.getDbNameCacheSize()).build(key -> getDatabaseName(key));
        clusterCache = Caffeine.newBuilder().expireAfterWrite(sqlStatProperties.getClusterCacheExpiration())
                .maximumSize(sqlStatProperties.getClusterCacheSize()).build(key -> getClusterId(key));
        tenantCache = Caffeine.newBuilder().expireAfterWrite(sqlStatProperties.getTenantCacheExpiration())
                .maximumSize(sqlStatProperties.getTenantCacheSize())
                .build(key -> getObTenantEntity(key));
        contextCache = Caffeine.newBuilder().expireAfterWrite(sqlStatProperties.getContextExpiration())
                .maximumSize(sqlStatProperties.getContextCacheSize()).build(key -> getContext(key));
    }

    /**
     * Loader for contextCache. Finds the tenant among the cluster's tenants by platform id and
     * throws NotFoundException if it is absent. With a null serverId the context carries every
     * server of the cluster. Otherwise it carries only the matching server, with a null server
     * list, and an unknown server id throws NotFoundException. Example: key (1, 5, null) gives
     * tenant 5 of cluster 1 with all of its servers.
     */
    @VisibleForTesting
    SqlStatDataContext getContext(ContextKey key) {
        Long clusterId = key.clusterId;
        Long tenantId = key.tenantId;
        Long serverId = key.serverId;
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        List<ObTenantEntity> tenants = cluster.getTenants();
        ObTenantEntity tenant = tenants.stream().filter(it -> it.getId().equals(tenantId))
                .findFirst().orElseThrow(() ->
                        ExceptionUtils.newException(NotFoundException.class, ErrorCodes.OB_TENANT_ID_NOT_FOUND,
                                tenantId));
        List<ObServerEntity> serverEntities = cluster.getServers();
        if (serverId == null) {
            return new SqlStatDataContext(cluster, tenant, serverEntities);
        }
        ObServerEntity ocpServer = cluster.getServers().stream()
                .filter(it -> it.getId().equals(serverId))
                .findFirst().orElseThrow(() ->
                        ExceptionUtils.newException(NotFoundException.class, ErrorCodes.OB_SERVER_ID_NOT_FOUND,
                                serverId));
        return new SqlStatDataContext(
                cluster,
                tenant,
                ocpServer, null);
    }

    /**
     * NotFoundException from the loader reaches the caller and nothing is cached for that key.
     */
    @Override
    public SqlStatDataContext getContext(Long clusterId, Long tenantId, @Nullable Long serverId) {
        // serverId is part of the key, so (1, 5, null) and (1, 5, 7) are cached as separate
        // entries.
        SqlStatDataContext context = contextCache.get(
                ContextKey.builder()
                        .clusterId(clusterId)
                        .tenantId(tenantId)
                        .serverId(serverId)
                        .build());
        // return a copy of the cached context
        return new SqlStatDataContext(context.cluster, context.tenant, context.server, context.servers);
    }

    private ClusterOperator buildOperator(long clusterId) {
        return operatorFactory.createClusterOperatorWithoutSqlLog(clusterId);
    }

    /**
     * A null clusterId gives an empty map without touching the DAO. Collectors.toMap throws
     * IllegalStateException if two servers share an OB server id and NullPointerException on a
     * null value.
     */
    public Map<Long, String> serverObIdToAddress(Long clusterId) {
        if (clusterId == null) {
            return Collections.emptyMap();
        }
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        List<ObServerEntity> serverEntities = cluster.getServers();
        log.debug("Server list of :{} is {}", clusterId, serverEntities);
        return serverEntities.stream().collect(
                Collectors.toMap(ObServerEntity::getObServerId, it -> IPUtils.serverName(it.getIp(), it.getPort())));
    }

    /**
     * Inverse of serverObIdToAddress. Two servers with the same ip and port make toMap throw
     * IllegalStateException.
     */
    public Map<String, Long> serverAddressToObId(long clusterId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        List<ObServerEntity> serverEntities = cluster.getServers();
        log.debug("Server list of :{} is {}", clusterId, serverEntities);
        return serverEntities.stream().collect(
                Collectors.toMap(it -> IPUtils.serverName(it.getIp(), it.getPort()), ObServerEntity::getObServerId));
    }

    /**
     * Not cached; every call queries the DAO, and a null entity gives a null result.
     */
    public Long getOcpClusterId(long obClusterId, String clusterName) {
        ObClusterEntity entity = clusterDaoManager.nullSafeGetByNameAndObClusterId(clusterName, obClusterId);
        if (entity != null) {
            return entity.getId();
        }
        return null;
    }

    /**
     * A null or empty name returns null without a cache lookup. A null result from the loader is
     * not stored, so a name that was not found is queried again on the next call.
     */
    @Override
    public Long getObDatabaseId(Long clusterId, Long tenantId, String dbName) {
        if (StringUtils.isEmpty(dbName)) {
            return null;
        }
        DbKey key = new DbKey(clusterId, tenantId, dbName);
        return dbObIdCache.get(key);
    }

    /**
     * All four identifiers form the cache key, so the same database id under another OB tenant is
     * a separate entry.
     */
    @Override
    public String getDatabaseName(Long obClusterId, String clusterName, Long obTenantId, Long obDbId) {
        ObDbKey key = ObDbKey.builder().obClusterId(obClusterId)
                .clusterName(clusterName)
                .obTenantId(obTenantId)
                .obDbId(obDbId)
                .build();
        return dbNameCache.get(key);
    }

    /**
     * A null result, meaning no matching cluster, is not cached and is looked up again on the next
     * call.
     */
    public Long getClusterId(Long obClusterId, String clusterName) {
        ClusterKey key = ClusterKey.builder().obClusterId(obClusterId).clusterName(clusterName).build();
        return clusterCache.get(key);
    }

    public ObTenantEntity getObTenantEntity(Long obClusterId, String clusterName, Long obTenantId) {
        ObTenantKey key = ObTenantKey.builder()
                .obClusterId(obClusterId)
                .clusterName(clusterName)
                .obTenantId(obTenantId)
                .build();
        return tenantCache.get(key);
    }

    /**
     * Calls the loader directly, so it always queries the cluster and neither reads nor fills
     * dbObIdCache.
     */
    @Override
    public Long getObDatabaseIdFromOb(Long clusterId, Long tenantId, String dbName) {
        return getObDatabaseId(new DbKey(clusterId, tenantId, dbName));
    }

    /**
     * Builds the key and calls the loader directly on every call.
     */
    public TableSchema getTableSchema(Long clusterId, Long tenantId, String dbName, String tableName) {
        return getTableSchema(TableKey.builder().clusterId(clusterId)
                .tenantId(tenantId)
                .dbName(dbName)
                .tableName(tableName)
                .build());
    }

    /**
     * Uses a server-less context, so it shares the cached entry that getContext(clusterId,
     * tenantId, null) fills.
     */
    private TableSchema getTableSchema(TableKey key) {
        SqlStatDataContext context = getContext(key.clusterId, key.tenantId, null);
        List<ObColumn> tableColumns = getTableColumns(context, key.dbName, key.tableName);
        log.info("get columns for:{}, with result:{}", key, tableColumns);
        // normalize column names to uppercase
        tableColumns.forEach(c -> {
            if (c != null && c.getColumnName() != null) {
                c.setColumnName(c.getColumnName().toUpperCase());
            }
        });

        // Index lookup takes its ids from the context, not from the key.
        List<TableIndex> tableIndex = getTableIndex(context.getClusterId(), context.getTenantId(), key.dbName,
                key.tableName);
        log.info("get indexes for:{}, with result:{}", key, tableIndex);
        // normalize index column names to uppercase as well
        tableIndex.forEach(idx -> {
            if (idx != null && idx.getColumnNames() != null) {
                // Null column names are dropped rather than kept, so ["id", null] becomes ["ID"].
                List<String> upperCaseNames = idx.getColumnNames().stream()
                        .filter(Objects::nonNull)
                        .map(String::toUpperCase)
                        .collect(Collectors.toList());
                idx.setColumnNames(upperCaseNames);
            }
        });
        // The schema records the names as given in the key, not the names that getTableIndex
        // derives.
        return new TableSchema(key.dbName, key.tableName, tableColumns, tableIndex);
    }

    private List<TableIndex> getTableIndex(Long clusterId, Long tenantId, String dbName, String tableName) {
        // Both names are replaced by the pair SqlStatUtils returns before the index query; the
        // column lookup in getTableSchema uses the names unchanged.
        Pair<String, String> pair = SqlStatUtils.getRealDbNameAndTableName(dbName, tableName);
        log.info("Real db and table is:{}", pair);
        dbName = pair.getLeft();
        tableName = pair.getRight();
        return objectService.getTableIndex(clusterId, tenantId, dbName, tableName);
    }

    /**
     * Loader for dbObIdCache. The tenant lookup sits outside the try, so its failure propagates.
     * Inside, the stored name is trimmed and compared case-insensitively with the key name, which
     * is not trimmed: " Orders " matches "orders". Any exception in the query is logged and turns
     * into null, which Caffeine does not cache.
     */
    private Long getObDatabaseId(DbKey key) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenantByTenantId(key.clusterId, key.tenantId);
        try {
            ObjectOperator objectOperator = operatorFactory
                    .createObOperatorWithoutSqlLog(tenantEntity.getObCluster().getId()).object();
            Optional<ObGvDatabase> obDb = objectOperator.listTenantDatabase(tenantEntity.getObTenantId()).stream()
                    .filter(db -> db.getDatabaseName().trim().equalsIgnoreCase(key.dbName))
                    .findFirst();
            return obDb.map(ObGvDatabase::getDatabaseId).orElse(null);
        } catch (Exception e) {
            log.error("Fail to get database id from ob cluster", e);
            return null;
        }
    }

    /**
     * Loader for clusterCache; yields null when no cluster has that name and OB cluster id.
     */
    private Long getClusterId(ClusterKey key) {
        Optional<ObClusterEntity> cluster = clusterDaoManager.getByNameAndObClusterId(key.clusterName, key.obClusterId);
        return cluster.map(ObClusterEntity::getId).orElse(null);
    }

    /**
     * Loader for dbNameCache. Resolves the platform cluster id through clusterCache first and
     * returns null when none is found. Query failures are logged and also give null.
     */
    private String getDatabaseName(ObDbKey key) {
        Long clusterId = clusterCache.get(new ClusterKey(key.obClusterId, key.clusterName));
        if (clusterId == null) {
            return null;
        }
        try {
            ObjectOperator objectOperator = operatorFactory.createObOperatorWithoutSqlLog(clusterId).object();
            Optional<ObGvDatabase> obDb = objectOperator.listTenantDatabase(key.obTenantId).stream()
                    .filter(db -> key.obDbId.equals(db.getDatabaseId()))
                    .findFirst();
            return obDb.map(ObGvDatabase::getDatabaseName).orElse(null);
        } catch (Exception e) {
            log.error("Fail to get ob database name", e);
        }
        return null;
    }

    /**
     * Loader for tenantCache. It matches on the OB tenant id within the resolved cluster and
     * returns null when no tenant matches, so the next call searches again.
     */
    private ObTenantEntity getObTenantEntity(ObTenantKey key) {
        Long clusterId = getClusterId(key.obClusterId, key.clusterName);
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        return cluster.getTenants().stream()
                .filter(t -> t.getObTenantId().equals(key.obTenantId))
                .findFirst().orElse(null);
    }

    private List<ObColumn> getTableColumns(SqlStatDataContext context, String dbName, String tableName) {
        if (ObSdkUtils.versionBefore(context.getObVersion(), "4.0.0.0")) {
            return operatorFactory.createObOperatorWithoutSqlLog(context.clusterId).sqlTuning()
                    .getColumnList(context.obTenantId, this.getObDatabaseId(context.clusterId, context.tenantId, dbName),
                            tableName);
        } else {
            return accessorFactory.createObAccessor(context.tenantId).sqlTuning().getColumnList(dbName, tableName);
        }
    }

    @Data
    @AllArgsConstructor
    private static class DbKey {
        final Long clusterId;
        final Long tenantId;
        final String dbName;
    }

    /**
     * Key for dbNameCache; equality covers all four OB-side identifiers.
     */
    @Builder
    @EqualsAndHashCode
    @ToString
    private static class ObDbKey {
        public final Long obClusterId;
        public final String clusterName;
        public final Long obTenantId;
        public final Long obDbId;
    }

    /**
     * Key for clusterCache; two keys are equal only when both the OB cluster id and the cluster
     * name match.
     */
    @Builder
    @EqualsAndHashCode
    @ToString
    protected static class ClusterKey {
        public final Long obClusterId;
        public final String clusterName;
    }

    /**
     * Key for tenantCache; the cluster name and id locate the cluster and obTenantId picks the
     * tenant inside it.
     */
    @Builder
    @EqualsAndHashCode
    @ToString
    private static class ObTenantKey {
        public final Long obClusterId;
        public final String clusterName;
        public final Long obTenantId;
    }

    /**
     * Identifies a table for schema loading by platform cluster and tenant ids plus database and
     * table names.
     */
    @Builder
    @EqualsAndHashCode
    @ToString
    public static class TableKey {
        public final Long clusterId;
        public final Long tenantId;
        public final String dbName;
        public final String tableName;
    }

    @Builder
    @EqualsAndHashCode
    @ToString
    public static class ContextKey {
        public final Long clusterId;
        public final Long tenantId;
        public final Long serverId;
    }
}
