/*
 * Uses SqlAuditStatGenerator to build level 1 stat rows from one base entity and writes each with
 * the generator's insertSql. It then reads the table back with times shown as minutes after M0.
 */
package com.veldevel.ocp.perf.sql.internal.testCloudApi;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.perf.sql.constants.StatTableName;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;

import java.time.Duration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
class SqlAuditStatGeneratorTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void clean() {
        // Clears cluster 11000 from every stat table, whatever its level.
        StatTableName.SQL_STAT_ALL.forEach(t -> jdbcTemplate.update("delete from " + t + " where ob_cluster_id = 11000"));
    }

    @Test
    void generatedRowsAndTagReadBackFromTheLevelTable() {
        SqlAuditRawStatEntity base = SqlAuditRawStatEntity.builder().obClusterId(11000L).clusterName("j11")
                .obTenantId(11000L).obServerId(11000L).obDbId(1L).obUserId(2L).sqlId("S1").exec(3L).elapsedTimeUs(9L)
                .build();
        // Rows traced: start writes minutes 0–1 with the base exec 3, abuts writes 1–2 with exec
        // 5, and after the gap the next row is 3–4, leaving minute 2 empty. The tag spans M0–M3.
        SqlAuditStatGenerator.builder().level(1).base(base).granularity(Duration.ofMinutes(1)).build()
                .start(Constants.M0, r -> { }).abuts(r -> r.exec = 5L).gap(60, r -> { })
                .tag(Constants.M0, Constants.M3).build()
                .forEach(r -> jdbcTemplate.update(SqlAuditStatGenerator.insertSql(r)));
        // Begin and end are shifted by M0 in microseconds, and dividing by 60,000,000 turns them
        // into whole minutes.
        long m0 = TimeUtils.toUs(Constants.M0);
        // Ordered by tenant first, so the tag row, with tenant 0, no sql id and null counts
        // covering 0–3, comes before the data rows.
        assertThat(jdbcTemplate.query("select ob_tenant_id, sql_id, (begin_interval_time - ?) / 60000000,"
                + " (end_interval_time - ?) / 60000000, executions, elapsed_time from sql_audit_stat_1"
                + " where ob_cluster_id = 11000 order by ob_tenant_id, begin_interval_time",
                (rs, n) -> rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getLong(3) + "-" + rs.getLong(4) + "/"
                        + rs.getString(5) + "/" + rs.getString(6), m0, m0))
                .containsExactly("0//0-3/null/null", "11000/S1/0-1/3/9", "11000/S1/1-2/5/9", "11000/S1/3-4/3/9");
    }
}
