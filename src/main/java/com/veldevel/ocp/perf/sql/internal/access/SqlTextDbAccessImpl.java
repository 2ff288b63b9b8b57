/*
 * Serves SQL text and new-SQL statistics by reading from two DAOs, sqlTextDao and sqlTextV2Dao,
 * and combining their answers in memory. Most list queries call both DAOs with the same arguments
 * and join the non-empty results, sqlTextDao rows first. Depending on the method, the joined list
 * is then deduplicated or merged by unique SQL key and trimmed to the requested limit. Single-row
 * lookups try sqlTextV2Dao first and fall back to sqlTextDao, while batch writes go only to
 * sqlTextV2Dao. The class holds no state beyond the two injected DAOs.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.SqlTextAccess;
import com.veldevel.ocp.perf.sql.entity.HighRiskSqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatBaseEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.internal.util.SqlStatMapper;
import com.veldevel.ocp.perf.sql.model.NewSqlLabelStat;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlTextDao;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlTextV2Dao;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryHighRiskSqlParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryNewSqlParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextAny;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextGroup;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextListBySqlIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SqlTextDbAccessImpl implements SqlTextAccess {

    @Autowired
    private SqlTextDao sqlTextDao;

    @Autowired
    private SqlTextV2Dao sqlTextV2Dao;

    @Override
    public List<SqlTextEntity> queryGroup(QuerySqlTextGroup query) {

        // collect result from both tables.
        List<SqlTextEntity> sqlTextEntities = new ArrayList<>();
        // Both DAOs get the same query object, and whatever each returns is combined here before
        // any limit below is applied.
        List<SqlTextEntity> sqlTextDaoEntities = sqlTextDao.queryGroup(query);
        List<SqlTextEntity> sqlTextV2DaoEntities = sqlTextV2Dao.queryGroup(query);
        if (!CollectionUtils.isEmpty(sqlTextDaoEntities)) {
            sqlTextEntities.addAll(sqlTextDaoEntities);
        }
        if (!CollectionUtils.isEmpty(sqlTextV2DaoEntities)) {
            sqlTextEntities.addAll(sqlTextV2DaoEntities);
        }

        // deduplicate by UniqueSqlKey
        if (CollectionUtils.isEmpty(sqlTextEntities)) {
            return sqlTextEntities;
        }
        // distinct() relies on SqlTextEntity.equals. groupingBy then keeps the first entity per
        // unique SQL key in encounter order, so a key found in both tables keeps its sqlTextDao
        // row: sqlTextDao [A(k1), B(k2)] plus V2 [C(k1)] yields A and B. The result follows the
        // grouping map's order, not DAO order, and groupingBy throws NullPointerException when an
        // entity's key is null.
        sqlTextEntities = sqlTextEntities.stream()
                .distinct()
                .collect(Collectors.groupingBy(SqlTextEntity::getUniqueSqlKey)).values()
                .stream().map(entities -> entities.get(0))
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());

        // limit
        if (query.limit != null && query.limit > 0) {
            // Trimming runs only for a positive limit. Since the groups come out in map order
            // rather than by any ranking, a limit of 2 on three keys keeps whichever two the map
            // yields first.
            sqlTextEntities = sqlTextEntities.stream().limit(query.limit).collect(Collectors.toList());
        }
        return sqlTextEntities;
    }

    @Override
    public SqlTextEntity queryAny(QuerySqlTextAny query) {
        // The V2 row takes precedence, and sqlTextDao is queried only when V2 returns null.
        SqlTextEntity sqlTextEntity = sqlTextV2Dao.queryAny(query);
        if (sqlTextEntity != null) {
            return sqlTextEntity;
        }
        return sqlTextDao.queryAny(query);
    }

    @Override
    public List<SqlTextEntity> queryBySqlIds(QuerySqlTextListBySqlIds query) {
        // collect result from both tables.
        List<SqlTextEntity> sqlTextEntities = new ArrayList<>();
        List<SqlTextEntity> sqlTextDaoEntities = sqlTextDao.queryBySqlIds(query);
        List<SqlTextEntity> sqlTextV2DaoEntities = sqlTextV2Dao.queryBySqlIds(query);
        if (!CollectionUtils.isEmpty(sqlTextDaoEntities)) {
            sqlTextEntities.addAll(sqlTextDaoEntities);
        }
        if (!CollectionUtils.isEmpty(sqlTextV2DaoEntities)) {
            sqlTextEntities.addAll(sqlTextV2DaoEntities);
        }

        // deduplicate by UniqueSqlKey
        if (CollectionUtils.isEmpty(sqlTextEntities)) {
            return sqlTextEntities;
        }
        // Unlike queryGroup there is no distinct() pass; the first entity per key is kept, so
        // sqlTextDao rows again win when both tables hold a key.
        sqlTextEntities = sqlTextEntities.stream()
                .collect(Collectors.groupingBy(SqlTextEntity::getUniqueSqlKey)).values()
                .stream().map(entities -> entities.get(0))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // limit
        if (query.limit != null && query.limit > 0) {
            sqlTextEntities = sqlTextEntities.stream().limit(query.limit).collect(Collectors.toList());
        }
        return sqlTextEntities;
    }

    @Override
    public void batchReplaceInto(List<SqlTextEntity> entities) {
        // Writes reach only the V2 table, so rows that reads take from sqlTextDao are never
        // rewritten through this method.
        sqlTextV2Dao.batchReplaceInto(entities);
    }

    @Override
    public List<SqlTextEntity> listUnparsedSqlByTenant(Long obClusterId, String clusterName, Long obTenantId,
            Long collectTimeUs, Integer limit, Integer timeout) {
        // collect result from both tables.
        List<SqlTextEntity> sqlTextEntities = new ArrayList<>();
        // Nothing is deduplicated here, so a SQL listed by both tables appears twice in the
        // result.
        List<SqlTextEntity> sqlTextDaoEntities =
                sqlTextDao.listUnparsedSqlByTenant(obClusterId, clusterName, obTenantId, collectTimeUs, limit, timeout);
        List<SqlTextEntity> sqlTextV2DaoEntities =
                sqlTextV2Dao.listUnparsedSqlByTenant(obClusterId, clusterName, obTenantId, collectTimeUs, limit,
                        timeout);
        if (!CollectionUtils.isEmpty(sqlTextDaoEntities)) {
            sqlTextEntities.addAll(sqlTextDaoEntities);
        }
        if (!CollectionUtils.isEmpty(sqlTextV2DaoEntities)) {
            sqlTextEntities.addAll(sqlTextV2DaoEntities);
        }

        if (CollectionUtils.isEmpty(sqlTextEntities)) {
            return sqlTextEntities;
        }

        // limit
        if (limit != null && limit > 0) {
            // sqlTextDao rows come before V2 rows, so a limit of 5 with 4 and 3 rows returned
            // keeps all 4 sqlTextDao rows and the first V2 row.
            sqlTextEntities = sqlTextEntities.stream().limit(limit).collect(Collectors.toList());
        }
        return sqlTextEntities;
    }

    public List<HighRiskSqlDiagnosisEntity> listHighRiskSql(QueryHighRiskSqlParam param) {
        // Returns an immutable empty list for any param, so callers cannot add to the result.
        return Collections.emptyList();
    }

    @Override
    public List<SqlAuditRawStatEntity> listNewSqlStat(QueryNewSqlParam param) {
        // collect result from both tables.
        List<SqlAuditRawStatEntity> sqlAuditRawStatEntities = new ArrayList<>();
        List<SqlAuditRawStatEntity> sqlTextDaoEntities = sqlTextDao.listNewSqlStat(param);
        List<SqlAuditRawStatEntity> sqlTextV2DaoEntities = sqlTextV2Dao.listNewSqlStat(param);

        if (!CollectionUtils.isEmpty(sqlTextDaoEntities)) {
            sqlAuditRawStatEntities.addAll(sqlTextDaoEntities);
        }
        if (!CollectionUtils.isEmpty(sqlTextV2DaoEntities)) {
            sqlAuditRawStatEntities.addAll(sqlTextV2DaoEntities);
        }

        // merge stats by UniqueSqlKey
        if (CollectionUtils.isEmpty(sqlAuditRawStatEntities)) {
            return sqlAuditRawStatEntities;
        }
        // Rows sharing a unique SQL key are folded pairwise with SqlStatMapper.accumulate. A key
        // with a single row passes through unchanged, because reduce over one element returns that
        // element.
        sqlAuditRawStatEntities = sqlAuditRawStatEntities.stream()
                .collect(Collectors.groupingBy(SqlAuditRawStatEntity::getUniqueSqlKey))
                .values().stream()
                .map(entities -> entities.stream().reduce(SqlStatMapper::accumulate).orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // limit
        if (param.limit != null && param.limit > 0) {
            // Merged rows are sorted by elapsed time, descending, only when a positive limit is
            // given: limit 2 on elapsed times 5, 9 and 7 keeps 9 and 7. Without a limit the map
            // order stays, and a null elapsed time makes the comparator throw.
            sqlAuditRawStatEntities = sqlAuditRawStatEntities.stream()
                    .sorted(Comparator.comparing(SqlAuditStatBaseEntity::getElapsedTimeUs)
                    .reversed())
                    .limit(param.limit)
                    .collect(Collectors.toList());
        }
        return sqlAuditRawStatEntities;
    }

    @Override
    public List<NewSqlLabelStat> getNewSql(Long obClusterId, String clusterName, Long obTenantId, Long startTime,
            Long endTime, Long startCollectTime, Long endCollectTime, Long compareStartTime,
            Long compareStartCollectTime, Map<Long, String> sqlMap) {
        // collect result from both tables.
        List<NewSqlLabelStat> newSqlList = new ArrayList<>();
        // Both lists are concatenated exactly as returned, sqlTextDao first, with no deduplication
        // and no limit.
        List<NewSqlLabelStat> sqlTextDaoNewSqlList =
                sqlTextDao.getNewSql(obClusterId, clusterName, obTenantId, startTime, endTime, startCollectTime,
                        endCollectTime, compareStartTime, compareStartCollectTime, sqlMap);
        List<NewSqlLabelStat> sqlTextV2DaoNewSqlList =
                sqlTextV2Dao.getNewSql(obClusterId, clusterName, obTenantId, startTime, endTime, startCollectTime,
                        endCollectTime, compareStartTime, compareStartCollectTime, sqlMap);
        if (!CollectionUtils.isEmpty(sqlTextDaoNewSqlList)) {
            newSqlList.addAll(sqlTextDaoNewSqlList);
        }
        if (!CollectionUtils.isEmpty(sqlTextV2DaoNewSqlList)) {
            newSqlList.addAll(sqlTextV2DaoNewSqlList);
        }
        return newSqlList;
    }

}
