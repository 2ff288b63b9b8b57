/*
 * Serves raw SQL audit statistics by reading from two DAOs, a primary one and a V2 one, and
 * reconciling their answers. Time-bound lookups ask one DAO first and fall back to the other only
 * when the first yields nothing usable. Most list queries fetch from both DAOs and concatenate the
 * results; several then fold rows that share a key with SqlStatMapper.accumulate before an
 * optional sort and cut to query.limit. The replace, saveBatch and count methods touch only the
 * primary DAO, the detection queries read only the V2 DAO, and deleteAll and rollupServerSide act
 * on both.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.SqlAuditRawStatAccess;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatForHighRiskSqlEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatBaseEntity;
import com.veldevel.ocp.perf.sql.internal.util.SqlStatMapper;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditRawStatDao;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditRawStatV2Dao;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryHighRiskSqlAuditStatParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditRawStatBatch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose two DAO fields are field-injected, so it must be obtained from the container;
 * a hand-built instance would have null DAOs and fail on the first call.
 */
@Service
public class SqlAuditRawStatDbAccessImpl implements SqlAuditRawStatAccess {

    @Autowired
    private SqlAuditRawStatDao sqlAuditRawStatDao;
    @Autowired
    private SqlAuditRawStatV2Dao sqlAuditRawStatV2Dao;

    public Long selectMinStartTimeUs(Integer timeout, Integer level, Long obClusterId, String clusterName,
        Long obServerId, Long fromIncludedUs) {

        // The primary DAO is asked first, and any non-null value wins, even zero or negative; only
        // null makes the V2 DAO answer. For example, if the primary DAO returns 0, the method
        // returns 0 without consulting V2.
        Long timeUs = sqlAuditRawStatDao.selectMinStartTimeUs(timeout, level,
            obClusterId, clusterName, obServerId, fromIncludedUs);
        if (timeUs != null) {
            return timeUs;
        }
        return sqlAuditRawStatV2Dao.selectMinStartTimeUs(timeout, level,
            obClusterId, clusterName, obServerId, fromIncludedUs);
    }

    public Long selectMaxStartTimeUs(Integer timeout, Integer level, Long obClusterId, String clusterName,
        Long obServerId, Long startTimeUs, Long endTimeUs) {

        // The order is reversed from selectMinStartTimeUs: V2 is asked first, and its value is
        // accepted only when positive. For example, if V2 returns 0, the primary DAO's result is
        // returned, which may itself be null.
        Long timeUs = sqlAuditRawStatV2Dao.selectMaxStartTimeUs(timeout, level,
            obClusterId, clusterName, obServerId, startTimeUs, endTimeUs);
        if (timeUs != null && timeUs > 0L) {
            return timeUs;
        }
        return sqlAuditRawStatDao.selectMaxStartTimeUs(timeout, level,
            obClusterId, clusterName, obServerId, startTimeUs, endTimeUs);
    }

    public Long selectMaxEndTimeUs(Integer timeout, Integer level, Long obClusterId, String clusterName,
        Long obServerId, Long startTimeUs, Long endTimeUs) {

        // Same V2-first, positive-only fallback as selectMaxStartTimeUs, applied to end times.
        Long timeUs = sqlAuditRawStatV2Dao.selectMaxEndTimeUs(timeout, level,
            obClusterId, clusterName, obServerId, startTimeUs, endTimeUs);
        if (timeUs != null && timeUs > 0L) {
            return timeUs;
        }
        return sqlAuditRawStatDao.selectMaxEndTimeUs(timeout, level,
            obClusterId, clusterName, obServerId, startTimeUs, endTimeUs);
    }

    public int rollupServerSide(Integer timeout, Integer level, Long obClusterId, String clusterName, Long obServerId,
        Long startTimeIncludedUs, Long endTimeIncludedUs, int limit) {

        int count;
        int countV2;
        // A positive limit selects the limited rollup on each DAO, and each DAO applies the limit
        // on its own. With limit 500, the combined count can therefore reach 1000. Zero or a
        // negative limit runs both rollups unbounded.
        if (limit > 0) {
            count = sqlAuditRawStatDao.rollupServerSideWithLimit(timeout, level,
                obClusterId, clusterName, obServerId, startTimeIncludedUs, endTimeIncludedUs, limit);
            countV2 = sqlAuditRawStatV2Dao.rollupServerSideWithLimit(timeout, level,
                obClusterId, clusterName, obServerId, startTimeIncludedUs, endTimeIncludedUs, limit);
        } else {
            count = sqlAuditRawStatDao.rollupServerSide(timeout, level,
                obClusterId, clusterName, obServerId, startTimeIncludedUs, endTimeIncludedUs);
            countV2 = sqlAuditRawStatV2Dao.rollupServerSide(timeout, level,
                obClusterId, clusterName, obServerId, startTimeIncludedUs, endTimeIncludedUs);
        }
        // Returns the sum of the two counts reported by the DAO rollups.
        return count + countV2;
    }

    /**
     * Writes go to the primary DAO only; nothing here writes to the V2 DAO.
     */
    public void replace(SqlAuditRawStatEntity entity) {
        sqlAuditRawStatDao.replace(entity);
    }

    public void saveBatch(SqlAuditRawStatBatch batch) {
        sqlAuditRawStatDao.saveBatch(batch);
    }

    @Override
    public List<SqlAuditRawStatEntity> queryGroupByDbUserSqlId(QuerySqlAuditRawStatGroupBy query) {
        List<SqlAuditRawStatEntity> entities = new ArrayList<>();

        List<SqlAuditRawStatEntity> entities1;
        List<SqlAuditRawStatEntity> entities2;
        // A sqlVersion of 0 selects the plain grouping query on both DAOs; every other value
        // selects the V2 variant on both.
        if (query.sqlVersion == 0) {
            entities1 = sqlAuditRawStatDao.queryGroupByDbUserSqlId(query);
            entities2 = sqlAuditRawStatV2Dao.queryGroupByDbUserSqlId(query);
        } else {
            entities1 = sqlAuditRawStatDao.queryGroupByDbUserSqlIdV2(query);
            entities2 = sqlAuditRawStatV2Dao.queryGroupByDbUserSqlIdV2(query);
        }

        // CollectionUtils.isEmpty treats null as empty, so a DAO that returns null adds nothing
        // here instead of making addAll fail.
        if (!CollectionUtils.isEmpty(entities1)) {
            entities.addAll(entities1);
        }

        if (!CollectionUtils.isEmpty(entities2)) {
            entities.addAll(entities2);
        }

        // Rows from both DAOs with the same unique SQL key are folded pairwise into one row. For
        // example, three rows a, b and c with the same key become accumulate(accumulate(a, b), c).
        // The groups come out of a HashMap, so the resulting order is unspecified.
        entities = entities.stream()
            .collect(Collectors.groupingBy(SqlAuditRawStatEntity::getUniqueSqlKey))
            .values()
            .stream()
            .map(list -> list.stream().reduce(SqlStatMapper::accumulate).orElse(null))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        // The limit is applied after merging, and it keeps the rows with the largest elapsed time.
        // For example, with limit 2 and elapsed times 5, 9 and 7, the result is 9 then 7. A null
        // or non-positive limit returns every merged row in hash order.
        if (query.limit != null && query.limit > 0) {
            entities = entities.stream()
                .sorted(Comparator.comparing(SqlAuditStatBaseEntity::getElapsedTimeUs).reversed())
                .limit(query.limit)
                .collect(Collectors.toList());
        }
        return entities;
    }

    @Override
    public List<SqlAuditRawStatEntity> queryList(QuerySqlAuditRawStatList query) {
        List<SqlAuditRawStatEntity> entities = new ArrayList<>();
        // Unlike the grouped queries, this one does no merging. A row that both DAOs return
        // appears twice.
        List<SqlAuditRawStatEntity> entities1 = sqlAuditRawStatDao.queryList(query);
        List<SqlAuditRawStatEntity> entities2 = sqlAuditRawStatV2Dao.queryList(query);

        if (!CollectionUtils.isEmpty(entities1)) {
            entities.addAll(entities1);
        }

        if (!CollectionUtils.isEmpty(entities2)) {
            entities.addAll(entities2);
        }

        // With a positive limit, the combined list is sorted by ascending start time, so the
        // earliest rows are kept. Otherwise the rows keep their fetch order, with primary rows
        // first and then V2 rows.
        if (query.limit != null && query.limit > 0) {
            entities = entities.stream()
                .sorted(Comparator.comparing(SqlAuditRawStatEntity::getStartTimeUs))
                .limit(query.limit)
                .collect(Collectors.toList());
        }
        return entities;
    }

    @Override
    public List<SqlAuditRawStatEntity> queryListForSqlList(QuerySqlAuditRawStatList query) {
        List<SqlAuditRawStatEntity> entities = new ArrayList<>();
        List<SqlAuditRawStatEntity> entities1 = sqlAuditRawStatDao.queryListForSqlList(query);
        List<SqlAuditRawStatEntity> entities2 = sqlAuditRawStatV2Dao.queryListForSqlList(query);

        if (!CollectionUtils.isEmpty(entities1)) {
            entities.addAll(entities1);
        }

        if (!CollectionUtils.isEmpty(entities2)) {
            entities.addAll(entities2);
        }

        // Rows that share a time key are accumulated into one, so a time slot reported by both
        // DAOs yields a single combined row.
        entities = entities.stream()
            .collect(Collectors.groupingBy(SqlAuditRawStatEntity::getTimeKey))
            .values()
            .stream()
            .map(list -> list.stream().reduce(SqlStatMapper::accumulate).orElse(null))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        // The sort is by start time, with ties broken by end time, and the earliest entries
        // survive the limit. Without a limit, the order follows the hash grouping.
        if (query.limit != null && query.limit > 0) {
            entities = entities.stream()
                .sorted(Comparator.comparing(SqlAuditRawStatEntity::getStartTimeUs)
                    .thenComparing(SqlAuditRawStatEntity::getEndTimeUs))
                .limit(query.limit)
                .collect(Collectors.toList());
        }
        return entities;
    }

    @Override
    public List<SqlAuditRawStatEntity> querySimplifiedList(QuerySqlAuditRawStatList query) {
        List<SqlAuditRawStatEntity> entities = new ArrayList<>();
        // Same concatenation as queryList, with no merging and an optional ascending start-time
        // cut.
        List<SqlAuditRawStatEntity> entities1 = sqlAuditRawStatDao.querySimplifiedList(query);
        List<SqlAuditRawStatEntity> entities2 = sqlAuditRawStatV2Dao.querySimplifiedList(query);

        if (!CollectionUtils.isEmpty(entities1)) {
            entities.addAll(entities1);
        }

        if (!CollectionUtils.isEmpty(entities2)) {
            entities.addAll(entities2);
        }

        if (query.limit != null && query.limit > 0) {
            entities = entities.stream()
                .sorted(Comparator.comparing(SqlAuditRawStatEntity::getStartTimeUs))
                .limit(query.limit)
                .collect(Collectors.toList());
        }
        return entities;
    }

    public List<SqlAuditRawStatEntity> queryForPerfDegradationDetection(QuerySqlAuditRawStatList query) {
        // The detection queries below read from the V2 DAO alone, so rows held only by the primary
        // DAO never reach them.
        return sqlAuditRawStatV2Dao.queryForPerfDegradationDetection(query);
    }

    public List<SqlAuditRawStatEntity> queryForIndexDetection(QuerySqlAuditRawStatList query) {
        return sqlAuditRawStatV2Dao.queryForIndexDetection(query);
    }

    public List<SqlAuditRawStatEntity> queryForRowLockContentionHighDetection(QuerySqlAuditRawStatList query) {
        return sqlAuditRawStatV2Dao.queryForRowLockContentionHighDetection(query);
    }

    public SqlAuditRawStatEntity queryBySql(QuerySqlAuditRawStatList query) {
        // When both DAOs return a row, the two are accumulated into one. When only one does, that
        // row is returned as is. When neither does, the result is null.
        SqlAuditRawStatEntity sqlAuditRawStatEntity1 = sqlAuditRawStatDao.queryBySql(query);
        SqlAuditRawStatEntity sqlAuditRawStatEntity2 = sqlAuditRawStatV2Dao.queryBySql(query);
        if (sqlAuditRawStatEntity1 != null && sqlAuditRawStatEntity2 != null) {
            return SqlStatMapper.accumulate(sqlAuditRawStatEntity1, sqlAuditRawStatEntity2);
        } else if (sqlAuditRawStatEntity1 != null) {
            return sqlAuditRawStatEntity1;
        } else {
            return sqlAuditRawStatEntity2;
        }
    }

    public List<SqlAuditRawStatEntity> queryForExecutionSpikeDetection(QuerySqlAuditRawStatList query) {
        return sqlAuditRawStatV2Dao.queryForExecutionSpikeDetection(query);
    }

    public List<SqlAuditRawStatEntity> queryByBatch(QuerySqlAuditRawStatList query) {
        List<SqlAuditRawStatEntity> entities = new ArrayList<>();
        List<SqlAuditRawStatEntity> entities1 = sqlAuditRawStatDao.queryByBatch(query);
        List<SqlAuditRawStatEntity> entities2 = sqlAuditRawStatV2Dao.queryByBatch(query);
        if (!CollectionUtils.isEmpty(entities1)) {
            entities.addAll(entities1);
        }

        if (!CollectionUtils.isEmpty(entities2)) {
            entities.addAll(entities2);
        }

        // Rows are merged per batch time key, and no limit or sort follows, so the order is
        // unspecified.
        entities = entities.stream()
            .collect(Collectors.groupingBy(SqlAuditRawStatEntity::getBatchTimeKey))
            .values()
            .stream()
            .map(list -> list.stream().reduce(SqlStatMapper::accumulate).orElse(null))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        return entities;
    }

    public List<SqlAuditRawStatEntity> queryForCpuTimeProportionHighDetection(QuerySqlAuditRawStatList query) {
        return sqlAuditRawStatV2Dao.queryForCpuTimeProportionHighDetection(query);
    }

    public List<SqlAuditRawStatEntity> queryGroupBySqlId(QuerySqlAuditRawStatGroupBy query) {
        List<SqlAuditRawStatEntity> entities = new ArrayList<>();
        // Unlike queryGroupByDbUserSqlId, there is no sqlVersion switch here; the same method is
        // always called on both DAOs. The merge and the elapsed-time limit work identically.
        List<SqlAuditRawStatEntity> entities1 = sqlAuditRawStatDao.queryGroupBySqlId(query);
        List<SqlAuditRawStatEntity> entities2 = sqlAuditRawStatV2Dao.queryGroupBySqlId(query);
        if (!CollectionUtils.isEmpty(entities1)) {
            entities.addAll(entities1);
        }

        if (!CollectionUtils.isEmpty(entities2)) {
            entities.addAll(entities2);
        }

        entities = entities.stream()
            .collect(Collectors.groupingBy(SqlAuditRawStatEntity::getUniqueSqlKey))
            .values()
            .stream()
            .map(list -> list.stream().reduce(SqlStatMapper::accumulate).orElse(null))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        if (query.limit != null && query.limit > 0) {
            entities = entities.stream()
                .sorted(Comparator.comparing(SqlAuditStatBaseEntity::getElapsedTimeUs).reversed())
                .limit(query.limit)
                .collect(Collectors.toList());
        }
        return entities;
    }

    public void deleteAll() {
        // The two DAOs are cleared in sequence; if the first call throws, the V2 data is left
        // untouched.
        sqlAuditRawStatDao.deleteAll();
        sqlAuditRawStatV2Dao.deleteAll();
    }

    public int count() {
        // Counts the primary DAO only, so rows that the list queries return from V2 are not
        // included in this number.
        return sqlAuditRawStatDao.count();
    }

    public List<SqlAuditRawStatEntity> queryForUpdateWithUnnecessaryPartitionDetection(QuerySqlAuditRawStatList query) {
        return sqlAuditRawStatV2Dao.queryForUpdateWithUnnecessaryPartitionDetection(query);
    }

    @Override
    public List<SqlAuditRawStatForHighRiskSqlEntity> queryHighRiskStatByTenant(QueryHighRiskSqlAuditStatParam query) {
        List<SqlAuditRawStatForHighRiskSqlEntity> entities = new ArrayList<>();
        List<SqlAuditRawStatForHighRiskSqlEntity> entities1 = sqlAuditRawStatDao.queryHighRiskStatByTenant(query);
        List<SqlAuditRawStatForHighRiskSqlEntity> entities2 = sqlAuditRawStatV2Dao.queryHighRiskStatByTenant(query);
        if (!CollectionUtils.isEmpty(entities1)) {
            entities.addAll(entities1);
        }

        if (!CollectionUtils.isEmpty(entities2)) {
            entities.addAll(entities2);
        }

        // Sorting and paging happen here only when both DAOs returned rows. If only one did, its
        // list is returned as that DAO produced it, with no offset or limit applied. For example,
        // with offset 10 and limit 5, the result is the 11th to 15th rows by ascending begin
        // interval time.
        if (!CollectionUtils.isEmpty(entities1) && !CollectionUtils.isEmpty(entities2)) {
            entities = entities.stream().sorted(Comparator.comparing(SqlAuditRawStatForHighRiskSqlEntity::getBeginIntervalTime)).collect(Collectors.toList());
            // In the two-source case, a null or non-positive limit leaves the full sorted list and
            // also ignores the offset.
            if (query.limit != null && query.limit > 0) {
                entities = entities.stream()
                        .skip(query.offset)
                        .limit(query.limit)
                        .collect(Collectors.toList());
            }
        }
        return entities;
    }
}
