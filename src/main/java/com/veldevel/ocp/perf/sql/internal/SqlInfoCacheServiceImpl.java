/*
 * Resolves SQL text and metadata into SqlInfo models in two ways. One SQL at a time goes through a
 * size-bounded cache that falls back to SqlTextServiceImpl on a miss; in bulk, sqlIdMap is read
 * per UTC day with one text query per day. The cache belongs to this bean and is shared by all of
 * its callers, and each entry expires ten minutes after it is written, whether or not it is read.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.perf.sql.SqlInfoCacheService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.access.SqlTextAccess;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextListBySqlIds;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class SqlInfoCacheServiceImpl implements SqlInfoCacheService {
    /**
     * The most entries the cache keeps; above this size Caffeine evicts entries.
     */
    private static final int SQL_INFO_CACHE_SIZE = 10000;

    /**
     * Lazy: SqlTextServiceImpl uses this service too.
     */
    @Lazy
    @Autowired
    private SqlTextServiceImpl sqlTextService;

    @Autowired
    private SqlTextAccess sqlTextDao;

    @Autowired
    private SqlStatProperties properties;

    /**
     * Keyed by what the text query reads: the UTC days of the window, cluster, tenant, database and
     * sql id. A missing text is not cached.
     */
    private final Cache<List<Object>, SqlInfo> sqlInfoCache = Caffeine.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .maximumSize(SQL_INFO_CACHE_SIZE)
            .build();

    @Override
    public SqlInfo getFromCacheAndDB(SqlAuditRawStatEntity entity) {
        // Rounding both ends down to their UTC day makes any two windows that start on the same
        // day and end on the same day share one entry; for example, windows 01:00–02:00 and
        // 13:00–14:00 of one day map to the same key.
        List<Object> key = Arrays.asList(TimeUtils.atUtcStartOfDay(entity.startTimeUs),
                TimeUtils.atUtcStartOfDay(entity.endTimeUs), entity.obClusterId, entity.clusterName,
                entity.obTenantId, entity.obDbId, entity.sqlId);
        // On a miss, Cache.get runs getAny for this key and makes other callers of the same key
        // wait for the result instead of querying again.
        return sqlInfoCache.get(key, k -> sqlTextService.getAny(entity));
    }

    @Override
    public Map<Instant, Map<EntryKey, SqlInfo>> getSqlInfoMap(SqlStatDataContext context,
            Map<Instant, Set<String>> sqlIdMap) {
        // Holds one inner map for each day in sqlIdMap, even when that day finds no text.
        Map<Instant, Map<EntryKey, SqlInfo>> result = new HashMap<>();
        sqlIdMap.forEach((day, sqlIds) -> {
            // The query runs from day to the same instant one day later and takes all of that
            // day's sql ids in a single call.
            QuerySqlTextListBySqlIds query = QuerySqlTextListBySqlIds.builder()
                    .timeout(properties.getQueryTimeout())
                    .startTimeUs(TimeUtils.toUs(day))
                    .endTimeUs(TimeUtils.toUs(day.plus(1, ChronoUnit.DAYS)))
                    .obClusterId(context.obClusterId)
                    .clusterName(context.clusterName)
                    .obTenantId(context.obTenantId)
                    .sqlIds(new ArrayList<>(sqlIds))
                    .build();
            Map<EntryKey, SqlInfo> infos = new HashMap<>();
            // Entries are keyed by day, sql id and database id, and when two rows share a key the
            // later one overwrites the earlier. The cluster, tenant and mode come from the
            // context, not from the row.
            sqlTextDao.queryBySqlIds(query).forEach(e -> infos.put(new EntryKey(day, e.getSqlId(), e.obDbId),
                    SqlInfo.builder()
                            .clusterId(context.clusterId)
                            .clusterName(context.clusterName)
                            .tenantId(context.tenantId)
                            .tenantName(context.tenant.getName())
                            .mode(context.mode)
                            .dbId(e.obDbId)
                            .dbName(e.getDbName())
                            .serverId(e.obServerId)
                            .userName(e.getUserName())
                            .createTime(e.createTime)
                            .sqlId(e.getSqlId())
                            .statement(e.getStatement())
                            .sqlText(e.getSqlText())
                            .build()));
            // A day missing from sqlIdMap is missing from the result, and an empty sqlIdMap gives
            // an empty map.
            result.put(day, infos);
        });
        return result;
    }
}
