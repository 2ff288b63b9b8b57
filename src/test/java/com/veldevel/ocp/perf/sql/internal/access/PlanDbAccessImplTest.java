/*
 * Runs the plan, plan raw stat, explain, plan monitor, SQL text and dynamic SQL access beans
 * against the test profile's database, where most kinds of data sit in a first table and a _v2
 * table. Before each test, rows of clusters 3000 to 3099 are cleared from all eleven tables and
 * seven plans are split between plan and plan_v2. The first test checks how incremental plan
 * queries merge the two tables. The second calls each access method on seeded rows and checks
 * counts and which table answered; for example, the next plan after 4 comes back as 6 from plan_v2
 * although 5 sits in the first table.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.perf.sql.entity.DynamicSqlEntity;
import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlanUnionHash;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryNewSqlParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlanUnionHash;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatBySql;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlPlanMonitorParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextAny;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextGroup;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextListBySqlIds;

import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
class PlanDbAccessImplTest {

    private static final Long ID = 3000L;
    /**
     * This shared leading column list ends in a comma, so each insert appends its own remaining
     * columns.
     */
    private static final String KEY = " (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ";

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private PlanDbAccessImpl plans;
    @Autowired
    private PlanRawStatDbAccessImpl stats;
    @Autowired
    private PlanPhysicalExplainDbAccessImpl physical;
    @Autowired
    private PlanLogicalExplainDbAccessImpl logical;
    @Autowired
    private SqlPlanMonitorDbAccessImpl monitor;
    @Autowired
    private SqlTextDbAccessImpl texts;
    @Autowired
    private DynamicSqlDbAccessImpl dynamic;

    @BeforeEach
    void load() {
        for (String t : ("plan plan_v2 plan_physical_explain plan_physical_explain_v2 plan_logical_explain plan_raw_stat"
                + " plan_raw_stat_v2 sql_plan_monitor dynamic_sql sql_text sql_text_v2").split(" ")) {
            jdbc.update("delete from " + t + " where ob_cluster_id between 3000 and 3099");
        }
        // load time = plan id = hash: V1 has 1, 5; V2 has 2, 3, 4, 6 and S2's 7
        for (long t : new long[] {1, 5, -2, -3, -4, -6, -7}) {
            // A negative entry selects plan_v2, and the union hash is u followed by the absolute
            // value. Every row gets collect time 100, which lies inside the 0 to 100 ranges used
            // below.
            jdbc.update("insert into plan" + (t < 0 ? "_v2" : "") + KEY + "ob_db_id, sql_id, plan_id, plan_hash,"
                    + " plan_union_hash, plan_type, first_load_time, collect_time_us) values (3000, 'c', 3000,"
                    + " 3000, 3000, ?, ?, ?, ?, 1, ?, 100)", t == -7 ? "S2" : "S1", Math.abs(t), Math.abs(t),
                    "u" + Math.abs(t), Math.abs(t));
        }
    }

    @Test
    void queryIncrementBySqlMergesBothStoresNewestFirstCutToLimit() {
        // S1 has plans 1 and 5 in the first table and 2, 3, 4 and 6 in plan_v2. Merged, ordered
        // newest load time first and cut to the 3 in the query, that leaves 6, 5 and 4, mixing
        // rows from both tables.
        assertThat(plans.queryIncrementBySql(new QueryPlan(ID, "c", ID, ID, "S1", 0L, 0L, 100L, 3L, 0)))
                .extracting(PlanEntity::getFirstLoadTime)
                .containsExactly(6L, 5L, 4L);
    }

    @Test
    void everyMethodRunsOnTheSchema() {
        // 7 is every plan of both tables for both SQL ids, and 6 is the S1 plans of both tables.
        assertThat(Stream.of(plans.queryGroup(0L, ID, "c", ID, new Timestamp(0), 0),
                plans.queryIncrementByTenant(0L, ID, "c", ID, 0L, 100L, 2L, 0),
                plans.queryBySqlAudit(0L, ID, "c", ID, ID, "S1", 0)).map(List::size)).containsExactly(7, 4, 6);
        // Ordered by plan id ascending across both tables and cut to three, this gives 1 from the
        // first table, then 2 and 3 from plan_v2.
        assertThat(plans.queryIncrement(0L, 0L, 100L, 3L, 0)).extracting(PlanEntity::getPlanId)
                .containsExactly(1L, 2L, 3L);
        // u5 is only in V1: a V2 miss falls back
        assertThat(Stream.of(plans.queryLast(0L, ID, "c", ID, ID, ID, "S1", 1, 0L, 100L, 0, 4L),
                plans.queryLastByPlanUnionHash(0L, ID, "c", ID, ID, ID, "S1", 1, 0L, 100L, 0, "u5"),
                plans.queryNext(0L, ID, "c", ID, ID, ID, "S1", 1, 0L, 100L, 0, 4L),
                plans.queryNextByPlanUnionHash(0L, ID, "c", ID, ID, ID, "S1", 1, 0L, 100L, 0, "u2"),
                plans.querySingle(0L, ID, "c", ID, ID, ID, 2L, 2L),
                plans.querySingleByPlanUnionHash(0L, ID, "c", ID, ID, ID, "S1", "u1")))
                .extracting(PlanEntity::getPlanId).containsExactly(3L, 1L, 6L, 3L, 2L, 1L);

        // The same row goes into both raw stat tables. Each list query below therefore returns 2,
        // one row per table, with equal rows not merged.
        for (String t : List.of("plan_raw_stat", "plan_raw_stat_v2")) {
            jdbc.update("insert into " + t + KEY + "ob_db_id, sql_id, plan_hash, plan_union_hash, start_time_us,"
                    + " end_time_us) values (3000, 'c', 3000, 3000, 3000, 'S1', 1, 'u1', 10, 20)");
        }
        QueryPlanRawStatByPlan byPlan = new QueryPlanRawStatByPlan(ID, "c", ID, ID, ID, "S1", 1L, 0L, 20L, 0);
        QueryPlanRawStatByPlanUnionHash byHash =
                new QueryPlanRawStatByPlanUnionHash(ID, "c", ID, ID, ID, "S1", "u1", 0L, 20L, 0);
        assertThat(Stream.of(stats.queryListBySql(new QueryPlanRawStatBySql(ID, "c", ID, ID, ID, "S1", 0L, 20L, 0)),
                stats.queryListByPlan(byPlan), stats.queryListByPlanUnionHash(byHash)).map(List::size)).containsOnly(2);
        assertThat(stats.queryLatestByPlan(byPlan)).isNotNull();
        assertThat(stats.queryLatestByPlanUnionHash(byHash)).isNotNull();

        // plan 1 explained in V1, plan 2 in V2 and logical
        String explain = "sql_id, plan_id, plan_union_hash) values (3000, 'c', 3000, ";
        // The first three values fill cluster id, cluster name and tenant id from KEY. Each
        // physical insert then appends server id, SQL id, plan id and union hash.
        jdbc.update("insert into plan_physical_explain" + KEY + explain + "3000, 'S1', 1, 'u1')");
        jdbc.update("insert into plan_physical_explain_v2" + KEY + explain + "3000, 'S1', 2, 'u2')");
        // The logical table's column list has no ob_server_id, so its values go straight from the
        // tenant id to the SQL id.
        jdbc.update("insert into plan_logical_explain (ob_cluster_id, cluster_name, ob_tenant_id, " + explain
                + "'S1', 2, 'u2')");
        for (long p = 1; p <= 2; p++) {
            // p is passed twice, and the union hash is u plus the same number, so each round asks
            // about one plan. Physical lookups find one row in whichever table holds it, while
            // logical ones find a row only for plan 2, hence p - 1.
            QueryExplainByPlan query = new QueryExplainByPlan(ID, "c", ID, ID, p, p, 0L, 0);
            QueryExplainByPlanUnionHash hash = new QueryExplainByPlanUnionHash(ID, "c", ID, ID, "S1", "u" + p, 0L, 0);
            assertThat(Stream.of(physical.queryByPlan(query), physical.queryByPlanUnionHash(hash),
                    physical.queryByPlanUnionHashAndSqlId(hash), logical.queryByPlan(query),
                    logical.queryByPlanUnionHash(hash), logical.queryByPlanUnionHashAndSqlId(hash)).map(List::size))
                    .containsExactly(1, 1, 1, (int) p - 1, (int) p - 1, (int) p - 1);
        }

        // The monitor row spans refresh times 10 to 20 and is still found for the query's 15 and
        // 30, so a row need not lie wholly inside the asked window.
        jdbc.update("insert into sql_plan_monitor" + KEY + "trace_id, sql_id, first_refresh_time_us,"
                + " last_refresh_time_us) values (3000, 'c', 3000, 3000, 'T', 'S1', 10, 20)");
        assertThat(monitor.querySqlPlanMonitorInfo(
                new QuerySqlPlanMonitorParam(ID, "c", ID, ID, "T", "S1", 15L, 30L, 0))).hasSize(1);

        // S1 is written twice with different collect times. The list returns each SQL id once, S1
        // before S2, and getAny gives S1.
        dynamic.batchReplaceInto(List.of(dynamicSql("S1", 10L), dynamicSql("S2", 20L), dynamicSql("S1", 30L)));
        assertThat(dynamic.listSqlIdByStatementId(ID, "c", ID, "db", "st", 0L, 100L)).containsExactly("S1", "S2");
        assertThat(dynamic.getAnySqlIdByStatementId(ID, "c", ID, "db", "st", 0L, 100L)).isEqualTo("S1");

        // a V1 text written back to V2 changed
        jdbc.update("insert into sql_text" + KEY + "ob_db_id, sql_id, sql_text, collect_time_us)"
                + " values (3000, 'c', 3000, 3000, 3000, 'S1', 'v1', 10)");
        QuerySqlTextGroup group = new QuerySqlTextGroup(ID, "c", ID, null, 0L, 100L, null, 0);
        SqlTextEntity text = texts.queryGroup(group).get(0);
        // The row read from the first table is changed and written back, and writes go only to
        // sql_text_v2. The group query keeps the first table's copy of a duplicate key and still
        // shows v1, while queryAny tries sql_text_v2 first and shows v2.
        text.sqlText = "v2";
        texts.batchReplaceInto(List.of(text));
        assertThat(texts.queryGroup(group)).extracting(e -> e.sqlText).containsExactly("v1");
        assertThat(texts.queryAny(new QuerySqlTextAny(ID, "c", ID, null, null, "S1", false, 0L, 100L, 0)).sqlText)
                .isEqualTo("v2");
        assertThat(texts.queryBySqlIds(new QuerySqlTextListBySqlIds(ID, "c", ID, List.of("S1"), 0L, 100L, null, 0)))
                .hasSize(1);
        // One text row now sits in each text table, and both are counted here and by getNewSql.
        assertThat(texts.listUnparsedSqlByTenant(ID, "c", ID, 0L, 10, 0)).hasSize(2);
        assertThat(texts.getNewSql(ID, "c", ID, 0L, 100L, 0L, 100L, 0L, 0L, null)).hasSize(2);
        assertThat(texts.listNewSqlStat(new QueryNewSqlParam(ID, "c", ID, 0L, 100L, null, 0))).isEmpty();
    }

    /**
     * Builds a dynamic SQL row on the shared cluster, tenant, database and statement id; only the
     * SQL id and the collect time vary.
     */
    private static DynamicSqlEntity dynamicSql(String sqlId, Long collectTimeUs) {
        DynamicSqlEntity e = new DynamicSqlEntity();
        e.setObClusterId(ID);
        e.setClusterName("c");
        e.setObTenantId(ID);
        e.setDbName("db");
        e.setStatementId("st");
        e.setSqlId(sqlId);
        e.setCollectTimeUs(collectTimeUs);
        return e;
    }
}
