/*
 * Backs debugging and report queries on SQL audit statistics by reading both the debug DAO and its
 * V2 counterpart and combining the results in memory. Key lookups pool both sources and keep one
 * entry per SQL key. The tenant summary accumulates the two per-source entities. The top-N report
 * methods pool rows and, when a positive limit is set, order them by SQL id before truncating. In
 * every pooled list the first DAO's rows come before the V2 rows.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.SqlAuditStatDebugAccess;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatKey;
import com.veldevel.ocp.perf.sql.internal.util.SqlStatMapper;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditStatDebugDao;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditStatDebugV2Dao;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextMissing;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditStatTestParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlAuditStatDebugDbAccessImpl implements SqlAuditStatDebugAccess {

    @Autowired
    private SqlAuditStatDebugDao sqlAuditStatDebugDao;

    @Autowired
    private SqlAuditStatDebugV2Dao sqlAuditStatDebugV2Dao;

    /**
     * Deduplicates by getSqlKey, keeping the first row of each group; because the first DAO's rows
     * are added first, its entry wins when both sources share a key. Result order follows the hash
     * map built by groupingBy.
     */
    @Override
    public List<SqlAuditStatKey> queryAllFromSqlAudit(QuerySqlTextMissing query) {
        List<SqlAuditStatKey> sqlAuditStatKeys = new ArrayList<>();
        List<SqlAuditStatKey> sqlAuditStatKeys1 = sqlAuditStatDebugDao.queryAllFromSqlAudit(query);
        if (!CollectionUtils.isEmpty(sqlAuditStatKeys1)) {
            sqlAuditStatKeys.addAll(sqlAuditStatKeys1);
        }
        List<SqlAuditStatKey> sqlAuditStatKeys2 = sqlAuditStatDebugV2Dao.queryAllFromSqlAudit(query);
        if (!CollectionUtils.isEmpty(sqlAuditStatKeys2)) {
            sqlAuditStatKeys.addAll(sqlAuditStatKeys2);
        }
        return sqlAuditStatKeys.stream().collect(Collectors.groupingBy(SqlAuditStatKey::getSqlKey)).values()
                .stream().map(list -> list.get(0)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Pools the DAOs' SQL text lookups and keeps the first entry per key, as queryAllFromSqlAudit
     * does.
     */
    @Override
    public List<SqlAuditStatKey> queryAllFromSqlText(QuerySqlTextMissing query) {
        List<SqlAuditStatKey> sqlAuditStatKeys = new ArrayList<>();
        List<SqlAuditStatKey> sqlAuditStatKeys1 = sqlAuditStatDebugDao.queryAllFromSqlText(query);
        if (!CollectionUtils.isEmpty(sqlAuditStatKeys1)) {
            sqlAuditStatKeys.addAll(sqlAuditStatKeys1);
        }
        List<SqlAuditStatKey> sqlAuditStatKeys2 = sqlAuditStatDebugV2Dao.queryAllFromSqlText(query);
        if (!CollectionUtils.isEmpty(sqlAuditStatKeys2)) {
            sqlAuditStatKeys.addAll(sqlAuditStatKeys2);
        }
        return sqlAuditStatKeys.stream().collect(Collectors.groupingBy(SqlAuditStatKey::getSqlKey)).values()
                .stream().map(list -> list.get(0)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * When both summaries exist they are accumulated into one; otherwise the present one is
     * returned, or null when neither source has data.
     */
    public SqlAuditStatEntity queryTenantSummaryForReport(SqlAuditStatTestParam param) {
        SqlAuditStatEntity sqlAuditStatEntity1 = sqlAuditStatDebugDao.queryTenantSummaryForReport(param);
        SqlAuditStatEntity sqlAuditStatEntity2 =
                sqlAuditStatDebugV2Dao.queryTenantSummaryForReport(param);
        if (sqlAuditStatEntity1 != null && sqlAuditStatEntity2 != null) {
            return SqlStatMapper.accumulate(sqlAuditStatEntity1, sqlAuditStatEntity2);
        } else if (sqlAuditStatEntity1 != null) {
            return sqlAuditStatEntity1;
        } else {
            return sqlAuditStatEntity2;
        }
    }

    /**
     * Rows are grouped by SQL id and accumulated only when a positive limit is set. Without one,
     * the raw pooled rows come back, so an SQL id found in both sources appears twice.
     */
    public List<SqlAuditStatEntity> queryTenantTopForReport(SqlAuditStatTestParam param) {
        List<SqlAuditStatEntity> sqlAuditStatEntities = new ArrayList<>();
        List<SqlAuditStatEntity> sqlAuditStatEntities1 = sqlAuditStatDebugDao.queryTenantTopForReport(param);
        List<SqlAuditStatEntity> sqlAuditStatEntities2 =
                sqlAuditStatDebugV2Dao.queryTenantTopForReport(param);
        if (CollectionUtils.isNotEmpty(sqlAuditStatEntities1)) {
            sqlAuditStatEntities.addAll(sqlAuditStatEntities1);
        }
        if (CollectionUtils.isNotEmpty(sqlAuditStatEntities2)) {
            sqlAuditStatEntities.addAll(sqlAuditStatEntities2);
        }
        // An empty pool returns at once, before any grouping or sorting.
        if (CollectionUtils.isEmpty(sqlAuditStatEntities)) {
            return sqlAuditStatEntities;
        }
        // The top N here goes by ascending SQL id, not by any cost measure: with limit 2 and ids
        // 7, 3 and 5, the result holds 3 and 5.
        if (param.limit != null && param.limit > 0) {
            sqlAuditStatEntities = sqlAuditStatEntities.stream()
                    .collect(Collectors.groupingBy(SqlAuditStatEntity::getSqlId))
                    .values().stream()
                    .map(list -> list.stream().reduce(SqlStatMapper::accumulate).orElse(null))
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(SqlAuditStatEntity::getSqlId))
                    .limit(param.limit).collect(Collectors.toList());
        }
        return sqlAuditStatEntities;
    }

    /**
     * Unlike queryTenantTopForReport, rows are never grouped, so duplicates across sources are
     * kept. A positive limit only sorts by ascending SQL id and truncates.
     */
    public List<SqlAuditStatEntity> queryClusterTopForReport(SqlAuditStatTestParam param) {
        List<SqlAuditStatEntity> sqlAuditStatEntities = new ArrayList<>();
        List<SqlAuditStatEntity> sqlAuditStatEntities1 = sqlAuditStatDebugDao.queryClusterTopForReport(param);
        List<SqlAuditStatEntity> sqlAuditStatEntities2 =
                sqlAuditStatDebugV2Dao.queryClusterTopForReport(param);
        if (CollectionUtils.isNotEmpty(sqlAuditStatEntities1)) {
            sqlAuditStatEntities.addAll(sqlAuditStatEntities1);
        }
        if (CollectionUtils.isNotEmpty(sqlAuditStatEntities2)) {
            sqlAuditStatEntities.addAll(sqlAuditStatEntities2);
        }
        if (CollectionUtils.isEmpty(sqlAuditStatEntities)) {
            return sqlAuditStatEntities;
        }
        if (param.limit != null && param.limit > 0) {
            sqlAuditStatEntities = sqlAuditStatEntities.stream()
                    .sorted(Comparator.comparing(SqlAuditStatEntity::getSqlId))
                    .limit(param.limit).collect(Collectors.toList());
        }
        return sqlAuditStatEntities;
    }
}
