package com.veldevel.ocp.perf.sql.internal.access;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.StatServerProgressEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryHighRiskSqlAuditStatParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleEntityParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleList;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleRawTextList;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextMissing;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditRawStatBatch;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditStatTestParam;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Loads the whole application context under the test profile and injects the concrete
 * implementation beans, so the real SQL of each access method runs against the schema.
 */
@SpringBootTest
@ActiveProfiles("test")
class SqlAuditRawStatDbAccessJobTest {

    @Autowired
    private SqlAuditRawStatDbAccessImpl stats;
    @Autowired
    private SqlAuditSampleDataDbAccessImpl samples;
    @Autowired
    private SqlAuditSampleStatisticsDbAccessImpl statistics;
    @Autowired
    private SqlAuditStatDebugDbAccessImpl debug;
    @Autowired
    private StatServerProgressDbAccessImpl progress;
    @Autowired
    private CommonDbAccessImpl common;
    /**
     * Writes rows straight into tables the beans read, including the _v2 tables no bean writes
     * here, and deletes them again before each test.
     */
    @Autowired
    private JdbcTemplate jdbc;

    @BeforeEach
    void clean() {
        // The level 0 and level 1 stat tables, their _v2 twins, both sample tables and the
        // progress table: every table these tests write to.
        for (String t : List.of("sql_audit_stat_0", "sql_audit_stat_0_v2", "sql_audit_stat_1", "sql_audit_stat_1_v2",
                "sql_audit_sample", "sql_audit_sample_v2", "stat_server_progress")) {
            // The table name comes from the fixed list above; the id range covers the clusters
            // 2000, 2001 and 2099 used below.
            jdbc.update("delete from " + t + " where ob_cluster_id between 2000 and 2099");
        }
    }

    @Test
    void rowsOfOneSqlInBothStoresComeBackAsOneFoldedRow() {
        // Stored through the access bean into level 0: server 1, window 60–120 µs, 2 executions,
        // 30 µs elapsed, 20 µs maximum.
        stats.replace(SqlAuditRawStatEntity.builder().level(0).obClusterId(2000L).clusterName("j9").obTenantId(2000L)
                .obServerId(1L).obDbId(1L).obUserId(1L).sqlId("S1").startTimeUs(60L).endTimeUs(120L).exec(2L)
                .elapsedTimeUs(30L).maxElapsedTimeUs(20L).build());
        // The same sql id written by hand into the _v2 table for server 2, using that table's own
        // column names: window 120–180, 3 executions, 40 elapsed, 25 maximum.
        jdbc.update("insert into sql_audit_stat_0_v2 (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ob_db_id,"
                + " ob_user_id, sql_id, begin_interval_time, end_interval_time, executions, elapsed_time,"
                + " max_elapsed_time_us) values (2000, 'j9', 2000, 2, 1, 1, 'S1', 120, 180, 3, 40, 25)");
        // Folding traced: start min(60,120)=60, end max(120,180)=180, exec 2+3=5, elapsed
        // 30+40=70, maximum max(20,25)=25. containsExactly also proves that the rows of the two
        // servers become one row, since the grouping is by db, user and sql id.
        assertThat(stats.queryGroupByDbUserSqlId(QuerySqlAuditRawStatGroupBy.builder().level(0).obClusterId(2000L)
                .clusterName("j9").obTenantId(2000L).startTimeUs(0L).endTimeUs(1000L).build()))
                .extracting("sqlId", "startTimeUs", "endTimeUs", "exec", "elapsedTimeUs", "maxElapsedTimeUs")
                .containsExactly(tuple("S1", 60L, 180L, 5L, 70L, 25L));
    }

    @Test
    void userSqlCountsLeaveInnerSqlOutAndSumBothStores() {
        // Shared column list; each insert below appends its own value tuples.
        String insert = " (ob_cluster_id, cluster_name, ob_tenant_id, sql_id, request_time_us, is_inner_sql) values ";
        // Tenant 1 gets a user statement S1 and an inner statement S2 in the base sample table.
        jdbc.update("insert into sql_audit_sample" + insert + "(2001, 'j9', 1, 'S1', 10, false), (2001, 'j9', 1, 'S2', 20, true)");
        // The _v2 table adds one more user S1 row for tenant 1 and one user S3 row for tenant 2.
        jdbc.update("insert into sql_audit_sample_v2" + insert + "(2001, 'j9', 1, 'S1', 30, false), (2001, 'j9', 2, 'S3', 40, false)");
        // All four rows fall inside [0, 100): tenant 1 counts 2 base rows plus 1 _v2 row = 3, and
        // tenant 2 counts 1.
        assertThat(samples.countGroupByTenant(0L, 100L, 2001L, "j9")).extracting("obTenantId", "count")
                .containsExactlyInAnyOrder(tuple(1L, 3L), tuple(2L, 1L));
        // Dropping the inner S2 row leaves tenant 1 with 2; tenant 2 is unchanged at 1.
        assertThat(samples.countUserSqlGroupByTenant(0L, 100L, 2001L, "j9")).extracting("obTenantId", "count")
                .containsExactlyInAnyOrder(tuple(1L, 2L), tuple(2L, 1L));
    }

    @Test
    void everyAccessMethodRunsOnTheSchema() {
        // One level 0 row whose window 5–6 lies outside the empty window [0, 1) queried below, yet
        // it makes count() positive.
        stats.saveBatch(new SqlAuditRawStatBatch(0, List.of(SqlAuditRawStatEntity.builder().obClusterId(2099L)
                .clusterName("j9").obTenantId(1L).obServerId(1L).obDbId(1L).obUserId(1L).sqlId("S").startTimeUs(5L)
                .endTimeUs(6L).build())));
        StatServerProgressEntity p = new StatServerProgressEntity();
        p.setKey("k");
        p.setObClusterId(2099L);
        p.setClusterName("j9");
        p.setObServerId(1L);
        p.setProgress(1L);
        p.setUpdateTime(new Timestamp(0));
        // save returns the number of rows written, here one.
        assertThat(progress.save(p)).isEqualTo(1);
        // The lookup by key list and cluster finds the row just saved.
        assertThat(progress.findByKeysAndCluster(List.of("k"), 2099L, "j9")).extracting("key").containsExactly("k");
        assertThat(stats.count()).isPositive();
        assertThat(common.getVersionComment()).startsWith("H2");
        // every query below looks at the empty window [0, 1) of cluster 2099
        QuerySqlAuditRawStatList list = QuerySqlAuditRawStatList.builder().level(0).obClusterId(2099L).clusterName("j9")
                .sqlIds(List.of("S")).startTimeUs(0L).endTimeUs(1L).limit(1).build();
        QuerySqlAuditRawStatGroupBy group = QuerySqlAuditRawStatGroupBy.builder().level(0).obClusterId(2099L)
                .clusterName("j9").startTimeUs(0L).endTimeUs(1L).sqlVersion(1).build();
        // Sample grouping parameter with the same empty window, starting after id 0 and limited to
        // one row.
        QuerySqlAuditSampleGroupBy sample = QuerySqlAuditSampleGroupBy.builder().obClusterId(2099L).clusterName("j9")
                .startTimeUs(0L).endTimeUs(1L).id(0L).limit(1).build();
        SqlAuditStatTestParam report = SqlAuditStatTestParam.builder().level(0).obClusterId(2099L).clusterName("j9")
                .obTenantId(1L).startTimeUs(0L).endTimeUs(1L).limit(1).build();
        // Parameters for the debug queries over sql_audit and sql_text, again on the empty window.
        QuerySqlTextMissing missing = QuerySqlTextMissing.builder().obClusterId(2099L).clusterName("j9").startTimeUs(0L)
                .endTimeUs(1L).build();
        // Arrays.asList is used because List.of rejects null elements and some methods here may
        // return null. r.equals(0) compares against a boxed Integer, so a zero result passes only
        // as an int, not as a long. findByKey("none") and the cluster name "none" match no saved
        // row.
        assertThat(Arrays.asList(stats.selectMinStartTimeUs(0, 0, 2099L, "j9", 1L, 6L),
                stats.selectMaxStartTimeUs(0, 0, 2099L, "j9", 1L, 0L, 1L),
                stats.selectMaxEndTimeUs(0, 0, 2099L, "j9", 1L, 0L, 1L),
                stats.rollupServerSide(0, 0, 2099L, "j9", 1L, 0L, 1L, 0),
                stats.rollupServerSide(0, 0, 2099L, "j9", 1L, 0L, 1L, 1),
                stats.queryGroupByDbUserSqlId(group), stats.queryGroupBySqlId(group), stats.queryList(list),
                stats.queryListForSqlList(list), stats.querySimplifiedList(list), stats.queryBySql(list),
                stats.queryByBatch(list), stats.queryForPerfDegradationDetection(list),
                stats.queryForIndexDetection(list), stats.queryForRowLockContentionHighDetection(list),
                stats.queryForExecutionSpikeDetection(list), stats.queryForCpuTimeProportionHighDetection(list),
                stats.queryForUpdateWithUnnecessaryPartitionDetection(list),
                stats.queryHighRiskStatByTenant(new QueryHighRiskSqlAuditStatParam(2099L, "j9", 1L, 0L, 1L, 1, 0, 0)),
                samples.queryGroupByDbUserSqlId(sample), samples.queryGroupByDbUserSqlIdFromStatistics(sample),
                samples.queryList(QuerySqlAuditSampleList.builder().obClusterId(2099L).clusterName("j9")
                        .startTimeUs(0L).endTimeUs(1L).limit(1).offset(0).build()),
                samples.querySampleRawTextList(QuerySqlAuditSampleRawTextList.builder().obClusterId(2099L)
                        .clusterName("j9").startTimeUs(0L).endTimeUs(1L).limit(1).build()),
                samples.queryCount(sample), samples.queryCountFromStatistics(sample),
                samples.querySlowSqlForAlarm(sample), samples.querySlowSqlForAlarmFromStatistics(sample),
                samples.queryByTraceId(QuerySqlAuditSampleEntityParam.builder().obClusterId(2099L).clusterName("j9")
                        .traceId("T").startTimeUs(0L).endTimeUs(1L).build()),
                samples.queryTenantSlowSqlCountForAlarm(2099L, "j9", 0L, 1L, List.of(1L)),
                statistics.clusterSlowSqlTendency(0L, 1L, 2099L, "j9"),
                debug.queryAllFromSqlAudit(missing), debug.queryAllFromSqlText(missing),
                debug.queryTenantSummaryForReport(report), debug.queryTenantTopForReport(report),
                debug.queryClusterTopForReport(report), progress.findByKey("none"),
                progress.findByKeyAndCluster("k", 2099L, "none"), progress.findServers("k", new Timestamp(1000)),
                common.foundRowsOrElse(0L)))
                .allMatch(r -> r == null || r instanceof Collection<?> c && c.isEmpty() || r.equals(0));
    }
}
