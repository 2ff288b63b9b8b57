/*
 * Serves slow-SQL sample queries by reading both the sample DAO and its V2 counterpart and
 * combining their results in memory into one view. Each list method concatenates the two DAO
 * results, with the first DAO's rows first and null or empty lists skipped. Several methods then
 * group rows by a key and fold each group with SqlStatMapper.accumulate before sorting and
 * limiting. Single-entity lookups accumulate when both sides return a row and otherwise return
 * whichever one is present.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.perf.sql.access.SqlAuditSampleDataAccess;
import com.veldevel.ocp.perf.sql.entity.SlowSqlAlarmEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatBaseEntity;
import com.veldevel.ocp.perf.sql.entity.TenantSlowSqlStatEntity;
import com.veldevel.ocp.perf.sql.internal.util.SqlStatMapper;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditSampleDao;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditSampleV2Dao;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleEntityParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleList;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleRawTextList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlAuditSampleDataDbAccessImpl implements SqlAuditSampleDataAccess {

    /**
     * First sample source; every merging method below puts its rows ahead of the V2 rows, so they
     * come first within each group.
     */
    @Autowired
    private SqlAuditSampleDao sqlAuditSampleDao;

    /**
     * Second sample source, combined with the first everywhere except queryCountFromStatistics,
     * querySlowSqlForAlarm and querySlowSqlForAlarmFromStatistics, which each read a single
     * source.
     */
    @Autowired
    private SqlAuditSampleV2Dao sqlAuditSampleV2Dao;

    /**
     * Clears both sources, so that neither query path keeps old samples.
     */
    public void deleteAll() {
        sqlAuditSampleDao.deleteAll();
        sqlAuditSampleV2Dao.deleteAll();
    }

    /**
     * Returns one row per unique SQL key across both sources: pooled rows are grouped by
     * getUniqueSqlKey and folded with SqlStatMapper.accumulate, so a statement present in both
     * sources appears once. Group order follows the hash map built by groupingBy, so without a
     * limit the result has no defined order.
     */
    @Override
    public List<SqlAuditRawStatEntity> queryGroupByDbUserSqlId(QuerySqlAuditSampleGroupBy query) {
        List<SqlAuditRawStatEntity> entities = new ArrayList<>();
        List<SqlAuditRawStatEntity> entities1 = sqlAuditSampleDao.queryGroupByDbUserSqlId(query);
        List<SqlAuditRawStatEntity> entities2 = sqlAuditSampleV2Dao.queryGroupByDbUserSqlId(query);
        if (!CollectionUtils.isEmpty(entities1)) {
            entities.addAll(entities1);
        }
        if (!CollectionUtils.isEmpty(entities2)) {
            entities.addAll(entities2);
        }
        entities = entities.stream()
                .collect(Collectors.groupingBy(SqlAuditRawStatEntity::getUniqueSqlKey))
                .values().stream()
                .map(list -> list.stream().reduce(SqlStatMapper::accumulate).orElse(null))
                .filter(Objects::nonNull).collect(Collectors.toList());

        // With a positive limit, rows are ranked by average elapsed time per execution, largest
        // first, using integer division; e.g. 9000 us over 3 execs gives 3000, and 4000 us over 1
        // exec gives 4000, so the second row ranks first. A null or non-positive limit returns
        // every merged row.
        if (query.limit != null && query.limit > 0) {
            entities = entities.stream().sorted((a, b) -> {
                long m = a.elapsedTimeUs / a.exec;
                long n = b.elapsedTimeUs / b.exec;
                return Long.compare(n, m);
            }).limit(query.limit).collect(Collectors.toList());
        }
        return entities;
    }

    /**
     * Pools and accumulates per key as queryGroupByDbUserSqlId does, but reads the statistics
     * queries, and its limit ranks by total elapsed time instead of the per-execution average. For
     * example, 9000 us outranks 4000 us whatever the exec counts.
     */
    @Override
    public List<SqlAuditRawStatEntity> queryGroupByDbUserSqlIdFromStatistics(QuerySqlAuditSampleGroupBy query) {
        List<SqlAuditRawStatEntity> entities = new ArrayList<>();
        List<SqlAuditRawStatEntity> entities1 =
                sqlAuditSampleDao.queryGroupByDbUserSqlIdFromStatistics(query);
        List<SqlAuditRawStatEntity> entities2 =
                sqlAuditSampleV2Dao.queryGroupByDbUserSqlIdFromStatistics(query);
        if (!CollectionUtils.isEmpty(entities1)) {
            entities.addAll(entities1);
        }
        if (!CollectionUtils.isEmpty(entities2)) {
            entities.addAll(entities2);
        }
        entities = entities.stream()
                .collect(Collectors.groupingBy(SqlAuditRawStatEntity::getUniqueSqlKey))
                .values().stream()
                .map(list -> list.stream().reduce(SqlStatMapper::accumulate).orElse(null))
                .filter(Objects::nonNull).collect(Collectors.toList());

        if (query.limit != null && query.limit > 0) {
            entities = entities.stream()
                    .sorted(Comparator.comparing(SqlAuditStatBaseEntity::getElapsedTimeUs).reversed())
                    .limit(query.limit)
                    .collect(Collectors.toList());
        }
        return entities;
    }

    /**
     * Sample rows are grouped by trace id only when both sources returned rows. If either list is
     * empty, the other's rows are returned untouched, with no re-sorting and no offset or limit
     * applied here.
     */
    @Override
    public List<SqlAuditSampleEntity> queryList(QuerySqlAuditSampleList query) {
        List<SqlAuditSampleEntity> sqlAuditSampleEntities = new ArrayList<>();
        List<SqlAuditSampleEntity> sqlAuditSampleEntities1 = sqlAuditSampleDao.queryList(query);
        List<SqlAuditSampleEntity> sqlAuditSampleEntities2 = sqlAuditSampleV2Dao.queryList(query);
        if (!CollectionUtils.isEmpty(sqlAuditSampleEntities1)) {
            sqlAuditSampleEntities.addAll(sqlAuditSampleEntities1);
        }
        if (!CollectionUtils.isEmpty(sqlAuditSampleEntities2)) {
            sqlAuditSampleEntities.addAll(sqlAuditSampleEntities2);
        }
        if (!CollectionUtils.isEmpty(sqlAuditSampleEntities1) &&
                !CollectionUtils.isEmpty(sqlAuditSampleEntities2)) {
            // Rows sharing a trace id are accumulated into one, then ordered newest request time
            // first.
            sqlAuditSampleEntities = sqlAuditSampleEntities.stream()
                    .collect(Collectors.groupingBy(SqlAuditSampleEntity::getTraceId))
                    .values().stream()
                    .map(list -> list.stream().reduce(SqlStatMapper::accumulate).orElse(null))
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(SqlAuditSampleEntity::getRequestTimeUs).reversed())
                    .collect(Collectors.toList());
            // Offset and limit page the merged list: offset 20 with limit 10 yields the 21st to
            // 30th rows. A null or non-positive limit keeps all rows and ignores offset.
            if (query.limit != null && query.limit > 0) {
                sqlAuditSampleEntities = sqlAuditSampleEntities.stream()
                        .skip(query.offset).limit(query.limit)
                        .collect(Collectors.toList());
            }
        }
        return sqlAuditSampleEntities;
    }

    /**
     * Returns sample SQL texts with their parameter values appended, without grouping. The limit
     * truncates the concatenation, so the first source fills first: with limit 5, 4 rows from the
     * first DAO and 3 from V2 give all 4 plus the first V2 row.
     */
    @Override
    public List<String> querySampleRawTextList(QuerySqlAuditSampleRawTextList query) {
        List<SqlAuditSampleEntity> sqlAuditSampleEntities = new ArrayList<>();
        List<SqlAuditSampleEntity> sqlAuditSampleEntities1 = sqlAuditSampleDao.querySampleRawTextList(query);
        List<SqlAuditSampleEntity> sqlAuditSampleEntities2 = sqlAuditSampleV2Dao.querySampleRawTextList(query);
        if (!CollectionUtils.isEmpty(sqlAuditSampleEntities1)) {
            sqlAuditSampleEntities.addAll(sqlAuditSampleEntities1);
        }
        if (!CollectionUtils.isEmpty(sqlAuditSampleEntities2)) {
            sqlAuditSampleEntities.addAll(sqlAuditSampleEntities2);
        }
        if (query.limit != null && query.limit > 0) {
            sqlAuditSampleEntities = sqlAuditSampleEntities.stream()
                    .limit(query.limit)
                    .collect(Collectors.toList());
        }
        return sqlAuditSampleEntities.stream().map(this::convertSampleDoToFullSqlText)
                .collect(Collectors.toList());
    }

    /**
     * Total is the sum of both sources' counts, each narrowed to int before adding.
     */
    public Integer queryCount(QuerySqlAuditSampleGroupBy query) {
        return sqlAuditSampleDao.queryCount(query).intValue() + sqlAuditSampleV2Dao.queryCount(query).intValue();
    }

    /**
     * Reads only the first DAO's statistics count; the V2 source is not consulted.
     */
    @Override
    public Integer queryCountFromStatistics(QuerySqlAuditSampleGroupBy query) {
        return sqlAuditSampleDao.queryCountFromStatistics(query);
    }

    /**
     * Alarm candidates come from the V2 source alone.
     */
    public List<SlowSqlAlarmEntity> querySlowSqlForAlarm(QuerySqlAuditSampleGroupBy query) {
        return sqlAuditSampleV2Dao.querySlowSqlForAlarm(query);
    }

    /**
     * Statistics-based alarm candidates come from the first DAO alone.
     */
    @Override
    public List<SlowSqlAlarmEntity> querySlowSqlForAlarmFromStatistics(QuerySqlAuditSampleGroupBy query) {
        return sqlAuditSampleDao.querySlowSqlForAlarmFromStatistics(query);
    }

    /**
     * Looks up one trace in both sources. Two hits are accumulated into one entity and a single
     * hit is returned as is. Null is returned when neither source has the trace.
     */
    @Override
    public SqlAuditSampleEntity queryByTraceId(QuerySqlAuditSampleEntityParam query) {
        SqlAuditSampleEntity sqlAuditSampleEntity = sqlAuditSampleDao.queryByTraceId(query);
        SqlAuditSampleEntity sqlAuditSampleEntity1 = sqlAuditSampleV2Dao.queryByTraceId(query);
        if (sqlAuditSampleEntity != null && sqlAuditSampleEntity1 != null) {
            return SqlStatMapper.accumulate(sqlAuditSampleEntity, sqlAuditSampleEntity1);
        } else if (sqlAuditSampleEntity != null) {
            return sqlAuditSampleEntity;
        } else {
            return sqlAuditSampleEntity1;
        }
    }

    /**
     * Per-tenant slow SQL counts from both sources, merged into one row per tenant key by
     * sumByTenant.
     */
    @Override
    public List<TenantSlowSqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName) {
        return sumByTenant(sqlAuditSampleDao.countGroupByTenant(startTimeUs, endTimeUs, obClusterId, clusterName),
                sqlAuditSampleV2Dao.countGroupByTenant(startTimeUs, endTimeUs, obClusterId, clusterName));
    }

    /**
     * Works like countGroupByTenant, but over the DAOs' user SQL counts.
     */
    @Override
    public List<TenantSlowSqlStatEntity> countUserSqlGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName) {
        return sumByTenant(
                sqlAuditSampleDao.countUserSqlGroupByTenant(startTimeUs, endTimeUs, obClusterId, clusterName),
                sqlAuditSampleV2Dao.countUserSqlGroupByTenant(startTimeUs, endTimeUs, obClusterId, clusterName));
    }

    /**
     * Pools the two lists, either of which may be null or empty, and folds rows sharing a
     * getTenantKey with SqlStatMapper.accumulate so each tenant appears once. Result order follows
     * the grouping hash map.
     */
    private List<TenantSlowSqlStatEntity> sumByTenant(List<TenantSlowSqlStatEntity> tenantSlowSqlStatEntities1,
            List<TenantSlowSqlStatEntity> tenantSlowSqlStatEntities2) {
        List<TenantSlowSqlStatEntity> tenantSlowSqlStatEntities = new ArrayList<>();
        if (!CollectionUtils.isEmpty(tenantSlowSqlStatEntities1)) {
            tenantSlowSqlStatEntities.addAll(tenantSlowSqlStatEntities1);
        }
        if (!CollectionUtils.isEmpty(tenantSlowSqlStatEntities2)) {
            tenantSlowSqlStatEntities.addAll(tenantSlowSqlStatEntities2);
        }
        return tenantSlowSqlStatEntities.stream()
                .collect(Collectors.groupingBy(TenantSlowSqlStatEntity::getTenantKey))
                .values().stream()
                .map(list -> list.stream().reduce(SqlStatMapper::accumulate).orElse(null))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Rows from both sources are keyed by tenant id, and each collision adds b's count into a and
     * keeps a, so the returned row is the first-seen entity changed in place. Both DAO lists must
     * be non-null, since they go straight to the ArrayList constructor and addAll.
     */
    @Override
    public List<SqlAlarmDataAggregateEntity> queryTenantSlowSqlCountForAlarm(Long obClusterId, String clusterName,
            Long startTimeUs, Long endTimeUs, List<Long> tenantIds) {
        List<SqlAlarmDataAggregateEntity> entities = new ArrayList<>(sqlAuditSampleDao
                .queryTenantSlowSqlCountForAlarm(obClusterId, clusterName, startTimeUs, endTimeUs, tenantIds));
        entities.addAll(sqlAuditSampleV2Dao
                .queryTenantSlowSqlCountForAlarm(obClusterId, clusterName, startTimeUs, endTimeUs, tenantIds));
        // Both DAOs count the same window, so a tenant's two counts are summed into one row.
        return new ArrayList<>(entities.stream().collect(Collectors.toMap(SqlAlarmDataAggregateEntity::getObTenantId,
                e -> e, (a, b) -> {
                    a.setCount(a.getCount() + b.getCount());
                    return a;
                })).values());
    }

    /**
     * Builds the text shown for one sample. When both the SQL text and the params are non-blank,
     * the params are appended after a semicolon, which is added only if the text lacks one. For
     * example, 'select ?' with '[1]' gives 'select ?; params_value: [1]', and 'select ?;' gives
     * the same. Otherwise the SQL text is returned unchanged, even if blank or null.
     */
    private String convertSampleDoToFullSqlText(SqlAuditSampleEntity sqlAuditSampleDo) {
        if (StringUtils.isNotBlank(sqlAuditSampleDo.getFullSqlText())
                && StringUtils.isNotBlank(sqlAuditSampleDo.getParamsValue())) {
            String format;
            if (!sqlAuditSampleDo.getFullSqlText().endsWith(";")) {
                format = "%s; params_value: %s";
            } else {
                format = "%s params_value: %s";
            }
            return String.format(format, sqlAuditSampleDo.getFullSqlText(),
                    sqlAuditSampleDo.getParamsValue());
        } else {
            return sqlAuditSampleDo.getFullSqlText();
        }
    }
}
