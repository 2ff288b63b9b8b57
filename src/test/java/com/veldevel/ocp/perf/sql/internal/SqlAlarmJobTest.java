/*
 * Integration test of the slow-SQL alarm path. collect counts recent audit samples per tenant into
 * sql_alarm_data_aggregate, and the metric service reads those counts back and can keep only
 * tenants at or above their threshold. Rows in the 5000–5099 range and the test's diagnosis task
 * row are cleared before each test.
 */
package com.veldevel.ocp.perf.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.perf.sql.model.SqlAlarmMetricInfo;
import com.veldevel.ocp.perf.sql.param.BatchQuerySqlAlarmMetricRequest;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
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
class SqlAlarmJobTest {

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private SqlAlarmDataAggregateService aggregateService;

    @Autowired
    private SqlAlarmMetricServiceImpl metricService;

    @BeforeEach
    void clean() {
        for (String t : List.of("sql_audit_sample", "sql_audit_sample_v2", "sql_alarm_data_aggregate")) {
            jdbc.update("delete from " + t + " where ob_cluster_id between 5000 and 5099");
        }
        jdbc.update("delete from oas_sql_alarm_threshold where cluster_id between 5000 and 5099");
        jdbc.update("delete from ocp_perf_sql_diagnosis_task where task_name = 'SQL_ALARM_5001_5011'");
        jdbc.update("delete from ob_tenant where id = 5011");
        jdbc.update("delete from ob_cluster where id between 5000 and 5099");
        jdbc.update("insert into ob_cluster (id, name, ob_cluster_id, status) values (5001, 'j345c', 5051, 'RUNNING')");
        jdbc.update("insert into ob_tenant (id, name, ob_tenant_id, cluster_id) values (5011, 't', 5061, 5001)");
    }

    // Cluster 5001 is OB cluster 5051, tenant 5011 is OB tenant 5061: samples are counted under the
    // OB ids and saved under this program's ids.
    @Test
    void collectSavesTheWindowsSlowSqlCountPerTenant() {
        long nowUs = TimeUtils.toUs(Instant.now());
        String sample = "insert into sql_audit_sample%s (ob_cluster_id, cluster_name, ob_tenant_id, sql_id, "
                + "request_time_us) values (?, 'j345c', ?, 'S', ?)";
        // Each row gives the table suffix, cluster, tenant and how many seconds ago it was
        // sampled. The last row uses this program's ids rather than the OB ids.
        for (Object[] r : List.of(new Object[] {"", 5051, 5061, 270}, new Object[] {"_v2", 5051, 5061, 250},
                new Object[] {"", 5051, 5061, 200}, new Object[] {"", 5001, 5011, 270})) {
            jdbc.update(String.format(sample, r[0]), r[1], r[2], nowUs - (Integer) r[3] * 1_000_000L);
        }
        aggregateService.collect(5001L, 5011L);
        // The task row's begin_interval_time is the start of the window that collect scanned.
        long start = jdbc.queryForObject("select begin_interval_time from ocp_perf_sql_diagnosis_task "
                + "where task_name = 'SQL_ALARM_5001_5011'", Long.class);
        assertThat(start - nowUs).isBetween(-300_000_000L, -290_000_000L);
        // The first window covers from about 300 s to 240 s ago, so it counts the samples 270 s
        // and 250 s ago under the OB ids, including the v2 table, giving 2.
        assertThat(jdbc.queryForList("select * from sql_alarm_data_aggregate where ob_cluster_id = 5001"))
                .containsExactly(Map.of("ob_cluster_id", 5001L, "cluster_name", "j345c", "ob_tenant_id", 5011L,
                        "sql_alarm_type", "SlowSql", "start_time_us", start, "end_time_us", start + 60_000_000L,
                        "count", 2L));
        // A second collect scans the window after the first one: the sample 200 s ago, once.
        aggregateService.collect(5001L, 5011L);
        // The second window starts where the first ended and holds only the sample 200 s ago.
        assertThat(jdbc.queryForList("select count from sql_alarm_data_aggregate where ob_cluster_id = 5001 "
                + "and start_time_us = ?", Long.class, start + 60_000_000L)).containsExactly(1L);
    }

    @Test
    void metricsAreTheWindowsCountsAndAlarmOnlyAtOrAboveTheTenantsThreshold() {
        // Counts 5, 3 and 9 for one window from 60 s to 120 s after the epoch, in microseconds.
        for (long[] r : new long[][] {{5011, 5}, {5012, 3}, {5013, 9}}) {
            jdbc.update("insert into sql_alarm_data_aggregate values (5001, 'j345c', ?, 'SlowSql', 60000000, "
                    + "120000000, ?)", r[0], r[1]);
        }
        // Thresholds are 5 for tenant 5011 and 4 for 5012; 5013 has none.
        jdbc.update("insert into oas_sql_alarm_threshold values (5001, 5011, 'SlowSql', 5), "
                + "(5001, 5012, 'SlowSql', 4)");
        // One minute after the epoch matches the window start of 60000000 µs.
        OffsetDateTime start = OffsetDateTime.of(1970, 1, 1, 0, 1, 0, 0, ZoneOffset.UTC);
        BatchQuerySqlAlarmMetricRequest request = new BatchQuerySqlAlarmMetricRequest();
        request.setTenantList(List.of(5011L, 5012L, 5013L));
        List<SqlAlarmMetricInfo> all = metricService.getSqlMetricForAlarm(5001L, start, start.plusMinutes(1),
                "SlowSql", request, false);
        assertThat(all).extracting("clusterId", "tenantId", "sqlType", "startTime", "count").containsExactly(
                tuple(5001L, 5011L, "SlowSql", start, 5L), tuple(5001L, 5012L, "SlowSql", start, 3L),
                tuple(5001L, 5013L, "SlowSql", start, 9L));
        // Only 5011 passes, at 5 ≥ 5; 5012 is below its threshold of 4 with 3, and 5013 has no
        // threshold.
        assertThat(metricService.getSqlMetricForAlarm(5001L, start, start.plusMinutes(1), "SlowSql", request, true))
                .extracting(SqlAlarmMetricInfo::getTenantId).containsExactly(5011L);
    }
}
