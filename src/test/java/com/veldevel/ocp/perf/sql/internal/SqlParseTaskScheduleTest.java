/*
 * Integration test of SqlParseTaskSchedule. The first test seeds cluster 1000 with a sys tenant
 * and a user tenant, writes SQL text to both text tables, runs one ScheduleRunner tick, waits for
 * the schedule's task to succeed and checks the parsed rows. The second test checks that ready()
 * is false while a task of the same name is RUNNING or while the parse service is disabled, and
 * puts both back afterwards.
 */
package com.veldevel.ocp.perf.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.task.schedule.ScheduleRunner;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.access.SqlTextAccess;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextListBySqlIds;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
class SqlParseTaskScheduleTest {

    @Autowired
    private ScheduleRunner runner;

    @Autowired
    private SqlStatProperties properties;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private SqlTextAccess texts;

    @BeforeEach
    void load() {
        for (String t : new String[] {"sql_text where ob_cluster_id", "sql_text_v2 where ob_cluster_id",
                "ob_tenant where cluster_id", "ob_cluster where id"}) {
            jdbc.update("delete from " + t + " between 1000 and 1099");
        }
        jdbc.update("insert into ob_cluster (id, name, ob_cluster_id, status) values (1000, 'j1', 1000, 'RUNNING')");
        jdbc.update("insert into ob_tenant (id, name, ob_tenant_id, mode, cluster_id) values"
                + " (1000, 'sys', 1000, 'MYSQL', 1000), (1001, 't1', 1001, 'MYSQL', 1000)");
    }

    @Test
    void tickParsesUserTenantTexts() throws Exception {
        // Converts milliseconds to the microseconds that collect_time_us holds.
        long now = System.currentTimeMillis() * 1000;
        jdbc.update("insert into sql_text (ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, sql_id, sql_text,"
                + " collect_time_us) values (1000, 'j1', 1001, 1, 'J1A', 'select * from t where id = 42', ?)", now);
        // J1B already has a statement, and J1C is in the sys tenant with none.
        jdbc.update("insert into sql_text_v2 (ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, sql_id, sql_text,"
                + " statement, collect_time_us) values (1000, 'j1', 1001, 1, 'J1B', 'explain select 1', 'kept', ?),"
                + " (1000, 'j1', 1000, 1, 'J1C', 'select 1', null, ?)", now, now);
        runner.tick();
        // max(id) picks the newest task row of this schedule.
        Long id = jdbc.queryForObject("select max(id) from task_instance where name = 'SqlParseTaskSchedule'",
                Long.class);
        String state = "RUNNING";
        for (int i = 0; i < 100 && "RUNNING".equals(state); i++) {
            Thread.sleep(100);
            state = jdbc.queryForObject("select state from task_instance where id = ?", String.class, id);
        }
        assertThat(state).isEqualTo("SUCCESSFUL");
        // J1A moves from sql_text into sql_text_v2 as a SELECT with its literal 42 replaced by
        // "?", and J1B keeps its existing statement as OTHER. J1C of the sys tenant stays
        // unparsed, and concat_ws skips its null columns.
        assertThat(jdbc.queryForList("select concat_ws('|', sql_id, sql_type, statement) from sql_text_v2"
                + " where ob_cluster_id = 1000 order by sql_id", String.class))
                .containsExactly("J1A|SELECT|select * from t where id = ?", "J1B|OTHER|kept", "J1C");
        // text lookups give the parsed row, not the unparsed one left in sql_text
        assertThat(texts.queryBySqlIds(QuerySqlTextListBySqlIds.builder().obClusterId(1000L).clusterName("j1")
                .obTenantId(1001L).startTimeUs(now).endTimeUs(now + 1).sqlIds(List.of("J1A")).build()))
                .extracting(SqlTextEntity::getStatement).containsExactly("select * from t where id = ?");
    }

    @Test
    void notReadyWhileRunningOrDisabled() {
        SqlParseTaskSchedule schedule = new SqlParseTaskSchedule();
        assertThat(schedule.ready()).isTrue();
        // A RUNNING row with the schedule's name blocks it; the row is deleted in the finally
        // block so later ticks are not blocked.
        jdbc.update("insert into task_instance (name, state, type, create_time)"
                + " values ('SqlParseTaskSchedule', 'RUNNING', 'SCHEDULE', now())");
        try {
            assertThat(schedule.ready()).isFalse();
        } finally {
            jdbc.update("delete from task_instance where name = 'SqlParseTaskSchedule' and state = 'RUNNING'");
        }
        // The flag lives on the shared properties bean, so it is turned back on in the finally
        // block.
        properties.setEnableSqlParseService(false);
        try {
            assertThat(schedule.ready()).isFalse();
        } finally {
            properties.setEnableSqlParseService(true);
        }
    }
}
