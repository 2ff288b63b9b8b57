/*
 * An end-to-end test of SlowSqlDataSource.collect on the test database. It seeds a cluster, a
 * tenant, two slow-SQL statistics rows and the text of one of them, then runs collect once. It
 * then parses the tags and fields JSON stored in sql_aggregate_data and checks that the cursor
 * equals the largest statistics id.
 */
package com.veldevel.ocp.perf.sql.internal.alarm;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.alarm.helper.AlarmTaskExecuteId;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
class SlowSqlDataSourceTest {

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private SlowSqlDataSource dataSource;

    @BeforeEach
    void clean() {
        // The cleanup removes ids 5000–5099 from each table; aggregate rows have no cluster id
        // column, so they are matched by the cluster name inside their JSON tags.
        jdbc.update("delete from sql_audit_sample_statistics where ob_cluster_id between 5000 and 5099");
        jdbc.update("delete from sql_text where ob_cluster_id between 5000 and 5099");
        jdbc.update("delete from sql_aggregate_data where tags like '%\"ob_cluster_name\":\"j345c\"%'");
        jdbc.update("delete from ob_tenant where id between 5000 and 5099");
        jdbc.update("delete from ob_cluster where id between 5000 and 5099");
        // Meta ids (cluster 5001, tenant 5011) differ from the ob ids (5051, 5061), which lets the
        // tags below show which id each key carries.
        jdbc.update("insert into ob_cluster (id, name, ob_cluster_id, status) values (5001, 'j345c', 5051, 'RUNNING')");
        jdbc.update("insert into ob_tenant (id, name, ob_tenant_id, cluster_id) values (5011, 't1', 5061, 5001)");
    }

    @Test
    void collectStoresOneAggregateRowPerSlowSqlAndMovesTheCursor() throws Exception {
        OffsetDateTime now = OffsetDateTime.now();
        // Rows end 30 s before now, well inside any expiry window.
        long endUs = TimeUtils.toUs(now.minusSeconds(30));
        for (String sqlId : List.of("A", "B")) {
            // Both rows share the figures: 2 executions, 5000 µs elapsed, a 4000 µs maximum, and a
            // maximum of 3 affected rows, over a 60 s window.
            jdbc.update("insert into sql_audit_sample_statistics (ob_cluster_id, cluster_name, ob_tenant_id, "
                    + "ob_server_id, ob_db_id, ob_user_id, sql_id, start_time_us, end_time_us, exec, elapsed_time_us, "
                    + "max_elapsed_time_us, total_wait_time_us, max_total_wait_time_us, total_waits, affected_rows, "
                    + "max_affected_rows, return_rows, max_return_rows, remote_plan_count, dist_plan_count) values "
                    + "(5051, 'j345c', 5061, 1, 2, 3, ?, ?, ?, 2, 5000, 4000, 0, 0, 0, 4, 3, 6, 5, 0, 1)",
                    sqlId, endUs - 60_000_000L, endUs);
        }
        // Text exists only for A, so A's tags carry the statement, database and user name.
        jdbc.update("insert into sql_text (ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, db_name, user_name, "
                + "sql_id, statement, collect_time_us) values (5051, 'j345c', 5061, 2, 'db', 'u', 'A', 'select 1', ?)",
                endUs);
        ObClusterOverviewEntity cluster = new ObClusterOverviewEntity();
        cluster.setId(5001L);
        cluster.setName("j345c");
        cluster.setObClusterId(5051L);
        dataSource.collect(List.of(cluster), now);

        // Ordered by id, so the first row is A's, the first one saved.
        List<Map<String, Object>> rows = jdbc.queryForList("select tags, fields from sql_aggregate_data "
                + "where tags like '%\"ob_cluster_name\":\"j345c\"%' order by id");
        assertThat(rows).hasSize(2);
        ObjectMapper json = new ObjectMapper();
        // Tag values are stored as strings, including the numeric ids.
        Map<String, Object> tags = json.readValue((String) rows.get(0).get("tags"), Map.class);
        assertThat(tags).containsEntry("sql_id", "A").containsEntry("cluster_id", "5001")
                .containsEntry("ob_cluster_id", "5051").containsEntry("tenant_id", "5011")
                .containsEntry("tenant_name", "t1").containsEntry("query_sql", "select 1")
                .containsEntry("database", "db").containsEntry("user_name", "u")
                .containsEntry("sql_alarm_type", "SlowSql");
        // Jackson reads these numbers as Double; the average is 5000 µs / 2 executions = 2500 µs =
        // 2.5 ms.
        assertThat(json.readValue((String) rows.get(0).get("fields"), Map.class))
                .containsEntry("execution_count", 2.0).containsEntry("avg_elapsed_time_ms", 2.5)
                .containsEntry("max_affected_rows", 3.0);
        // The cursor uses the same key format as the unit test and is read with a default of 0.
        assertThat(AlarmTaskExecuteId.getCurrentExecuteId(SlowSqlDataSource.class + "-j345c", 0L)).isEqualTo(
                jdbc.queryForObject("select max(id) from sql_audit_sample_statistics where ob_cluster_id = 5051",
                        Long.class));
    }
}
