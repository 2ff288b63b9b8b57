/*
 * Decides which roll-up level's stat table (0, 1 or 2, as named by StatTableName.sqlStatTable)
 * serves each part of a SQL statistics query window, returning a map from level to sub-interval.
 * splitQueryRange first cuts the window at the level 0 and level 1 retention boundaries, counted
 * back from today's UTC midnight. When the cluster and tenant property allows, it then moves or
 * splits pieces up one level according to the slowest server's roll-up progress. The adjust,
 * upgrade and split helpers all change that same map in place. checkQueryRange separately rejects
 * windows that are too long or reach too far back.
 */
package com.veldevel.ocp.perf.sql.internal.util;

import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.perf.sql.SqlPerfPropertiesService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.access.StatServerProgressAccess;
import com.veldevel.ocp.perf.sql.constants.StatTableName;
import com.veldevel.ocp.perf.sql.entity.StatServerProgressEntity;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@Data
public class QueryRangeUtil {

    /**
     * Supplies the per-server roll-up progress rows, keyed by stat table name.
     */
    @Autowired
    StatServerProgressAccess statServerProgressDao;
    /**
     * Holds the retentions, level specs, minimum query intervals and server-count threshold used
     * by every method below.
     */
    @Autowired
    SqlStatProperties sqlStatProperties;
    @Autowired
    private SqlPerfPropertiesService sqlPerfPropertiesService;

    /**
     * Keys are levels; in the splits built here the higher level covers the earlier time, so key 2
     * ends where key 1 starts and key 1 ends where key 0 starts.
     */
    public Map<Integer, Interval> splitQueryRange(Interval interval, SqlStatDataContext context) {

        Map<Integer, Interval> map = splitQueryRangeByRetention(interval);
        if (sqlPerfPropertiesService
                .splitQueryRangeByRollUpResult(context.clusterId, context.tenantId)) {
            log.info("split by roll up progress");
            splitByRollUpProgress(map, context);
        }
        log.info("Split query range to:{}", map);
        return map;
    }

    /**
     * The window is rejected if it is longer than the configured maximum; a window of exactly the
     * maximum passes, since only a positive compareTo fails. It is also rejected if either end
     * falls before today's UTC midnight minus the minimum retention. For example, with 7 days,
     * anything before 00:00 UTC seven days ago is refused.
     */
    public void checkQueryRange(Interval interval) {
        if (interval.duration().compareTo(sqlStatProperties.getMaxQueryRange()) > 0) {
            throw ErrorCodes.PERF_SQL_EXCEED_MAX_TIME_RANGE.exception(sqlStatProperties.getMaxQueryRange());
        }

        Instant earliestQueryTime = TimeUtils
                .atUtcStartOfDay(OffsetDateTime.now().toInstant())
                .minus(getSqlDiagnosisMinRetentionDays());
        if (interval.end.isBefore(earliestQueryTime) || interval.start.isBefore(earliestQueryTime)) {
            throw ErrorCodes.PERF_SQL_EXCEED_EARLIEST_QUERY_TIME.exception(getSqlDiagnosisMinRetentionDays());
        }
    }

    /**
     * toDays truncates, so a retention of 36 hours counts as 1 day; the plan side reads only the
     * first plan spec.
     */
    public Duration getSqlDiagnosisMinRetentionDays() {
        // sql and plan retentions are expected to match; use the smaller one
        long maxSqlRetentionDays = sqlStatProperties.getSqlSpecs().maxRetention().toDays();
        long planRetentionDays =
                sqlStatProperties.getPlanSpecs().get(0).getRetention().toDays();
        if (maxSqlRetentionDays != planRetentionDays) {
            log.warn("maxSqlRetentionDays:{} != planRetentionDays:{}",
                    maxSqlRetentionDays, planRetentionDays);
        }
        return Duration.ofDays(Math.min(maxSqlRetentionDays, planRetentionDays));
    }

    /**
     * The level's interval is compared with the smallest progress in the next level's table, which
     * belongs to the slowest filtered server. Nothing changes when this level has no interval or
     * the next table has no progress rows.
     */
    private void adjustByRangeAndRollupProgress(Map<Integer, Interval> intervalMap,
            Map<String, List<StatServerProgressEntity>> progress, int level) {
        Interval interval = intervalMap.get(level);
        log.info("level:{}, {}, table of next level:{}, level1 minQueryRange:{}, level2 minQueryRange:{}",
                level, sqlStatProperties.getSqlSpecs().get(level), StatTableName.sqlStatTable(level + 1),
                sqlStatProperties.getSqlStatLevel1MinQueryInterval(),
                sqlStatProperties.getSqlStatLevel2MinQueryInterval());
        if (interval == null) {
            return;
        }
        Optional<StatServerProgressEntity> minProgressOfNextLevel = progress
                .getOrDefault(StatTableName.sqlStatTable(level + 1), Collections.emptyList())
                .stream().min(Comparator.comparingLong(StatServerProgressEntity::getProgress));
        // This counts the level-0 progress rows, one per filtered server, and decides which of the
        // two split rules below applies.
        int serverNum = progress.getOrDefault(StatTableName.sqlStatTable(0), Collections.emptyList()).size();
        if (minProgressOfNextLevel.isPresent()) {
            // Progress is stored in microseconds and converted to an Instant here.
            Instant nextLevelProgress = TimeUtils.usToInstant(minProgressOfNextLevel.get().getProgress());
            // The next level already covers the whole interval, so all of it moves up, but only if
            // it is longer than the next level's minimum query interval. Only levels 0 and 1 have
            // such a threshold, so level 2 never moves.
            if (nextLevelProgress.isAfter(interval.end) || nextLevelProgress.equals(interval.end) ) {
                if (level ==0 && interval.duration().compareTo(sqlStatProperties.getSqlStatLevel1MinQueryInterval()) > 0
                    || level == 1 && interval.duration().compareTo(sqlStatProperties.getSqlStatLevel2MinQueryInterval()) > 0) {
                    log.info("Upgrade level with min progress of next level:{}", nextLevelProgress);
                    upgradeLevel(intervalMap, level);
                }
            } else if (nextLevelProgress.isAfter(interval.start)) {
                if (serverNum <= sqlStatProperties.getMaximumServerNumToQuerySingleLevel()) {
                    if (interval.duration().compareTo(sqlStatProperties.getSqlSpecs().get(level).queryInterval)
                            > 0) {
                        splitLevel(intervalMap, level, nextLevelProgress);
                    }
                } else {
                    Interval overlapInterval = Interval.of(interval.start, nextLevelProgress);
                    if (level == 0 && overlapInterval.duration().compareTo(sqlStatProperties.getSqlStatLevel1MinQueryInterval()) >0
                        || level ==1
                            && overlapInterval.duration().compareTo(sqlStatProperties.getSqlStatLevel2MinQueryInterval()) >0) {
                        log.info("split query range with min progress of next level:{}", nextLevelProgress);
                        splitLevel(intervalMap, level, nextLevelProgress);
                    }
                }
            }
        }
    }

    /**
     * Progress is loaded for every SQL stat table of the cluster, kept only for the servers in the
     * context, and grouped by key, the table name used for lookup. Level 0 is adjusted before
     * level 1, so time moved from level 0 into level 1 can move on to level 2 in the same call.
     */
    public void splitByRollUpProgress(Map<Integer, Interval> intervalMap, SqlStatDataContext context) {
        // filter the progress of current roll up servers
        Map<String, List<StatServerProgressEntity>> progress =
                statServerProgressDao.findByKeysAndCluster(StatTableName.SQL_STAT_ALL, context.obClusterId,
                                context.clusterName).stream()
                        .filter(p -> context.obServerIds.contains(p.getObServerId()))
                        .collect(Collectors.groupingBy(StatServerProgressEntity::getKey));
        log.info("IntervalMap:{}, Server roll up progress:{}, Specs:{}",
                intervalMap, progress, sqlStatProperties.getSqlSpecs().specs);
        adjustByRangeAndRollupProgress(intervalMap, progress, 0);
        log.info("After adjust level 0, IntervalMap:{}", intervalMap);
        adjustByRangeAndRollupProgress(intervalMap, progress, 1);
        log.info("After adjust level 1, IntervalMap:{}", intervalMap);

    }

    /**
     * The branches assume startOfLevel1 is no later than startOfLevel0, so older time maps to
     * higher levels. For example, with level 0 kept 1 day, level 1 kept 7 days and today's UTC
     * midnight T, a query [T-10d, T+2h] becomes 2:[T-10d,T-7d], 1:[T-7d,T-1d], 0:[T-1d,T+2h].
     */
    public Map<Integer, Interval> splitQueryRangeByRetention(Interval interval) {

        Instant beginTime = interval.start;
        Instant endTime = interval.end;
        Map<Integer, Interval> map = new HashMap<>();
        Instant startOfToday = TimeUtils.atUtcStartOfDay(Instant.now());
        Instant startOfLevel0 = startOfToday.minus(sqlStatProperties.getSqlStatLevel0Retention());
        Instant startOfLevel1 = startOfToday.minus(sqlStatProperties.getSqlStatLevel1Retention());
        // The whole window ends at or before the level-1 boundary, so all of it goes to level 2.
        if (endTime.isBefore(startOfLevel1) || endTime.equals(startOfLevel1)) {
            map.put(2, Interval.of(beginTime, endTime));
        } else if (beginTime.isAfter(startOfLevel0) || beginTime.equals(startOfLevel0)) {
            map.put(0, Interval.of(beginTime, endTime));
        } else if ((beginTime.isAfter(startOfLevel1) || beginTime.equals(startOfLevel1)) && (
                endTime.isBefore(startOfLevel0) || endTime.equals(startOfLevel0))) {
            map.put(1, Interval.of(beginTime, endTime));
        } else if (beginTime.isBefore(startOfLevel1) && endTime.isAfter(startOfLevel0)) {
            map.put(2, Interval.of(beginTime, startOfLevel1));
            map.put(1, Interval.of(startOfLevel1, startOfLevel0));
            map.put(0, Interval.of(startOfLevel0, endTime));
        }else if (beginTime.isBefore(startOfLevel0) && endTime.isAfter(startOfLevel0)) {
            map.put(1, Interval.of(beginTime, startOfLevel0));
            map.put(0, Interval.of(startOfLevel0, endTime));
        } else if (beginTime.isBefore(startOfLevel1) && endTime.isAfter(startOfLevel1)) {
            map.put(2, Interval.of(beginTime, startOfLevel1));
            map.put(1, Interval.of(startOfLevel1, endTime));
        } else {
            // No boundary case matched, so the sql specs pick a single level from the window's
            // length.
            map.put(sqlStatProperties.getSqlSpecs().determineLevel(interval.duration()), interval);
        }
        return map;
    }

    /**
     * This level's whole interval moves to level+1. An existing level+1 interval keeps its start
     * and is stretched to this interval's end, e.g. {1:[a,b], 0:[b,c]} becomes {1:[a,c]}.
     */
    private void upgradeLevel(Map<Integer, Interval> intervalMap, int level) {
        Interval interval = intervalMap.get(level);
        if (interval == null) {
            return;
        }
        intervalMap.remove(level);
        Interval nextInterval = intervalMap.get(level + 1);
        if (nextInterval != null) {
            intervalMap.put(level + 1, Interval.of(nextInterval.start, interval.end));
        } else {
            intervalMap.put(level + 1, Interval.of(interval.start, interval.end));
        }
    }

    /**
     * This level's interval is cut at the roll-up progress. Level+1 ends at that point and keeps
     * its own start if present, else this interval's start; this level keeps progress to end. For
     * example, {1:[a,b], 0:[b,c]} with progress p becomes {1:[a,p], 0:[p,c]}.
     */
    private void splitLevel(Map<Integer, Interval> intervalMap, int level, Instant rollupProgress) {
        Interval interval = intervalMap.get(level);
        if (interval == null) {
            return;
        }
        intervalMap.remove(level);
        Interval nextInterval = intervalMap.get(level + 1);
        if (nextInterval != null) {
            intervalMap.put(level + 1, Interval.of(nextInterval.start, rollupProgress));
            intervalMap.put(level, Interval.of(rollupProgress, interval.end));
        } else {
            intervalMap.put(level + 1, Interval.of(interval.start, rollupProgress));
            intervalMap.put(level, Interval.of(rollupProgress, interval.end));
        }
    }

}
