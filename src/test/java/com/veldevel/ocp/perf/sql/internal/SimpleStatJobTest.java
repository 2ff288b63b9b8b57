/*
 * Integration test of SimpleStatService's slow and anomaly SQL counts per cluster and per tenant.
 * It seeds two clusters, three tenants, and sample and diagnosis rows described by compact
 * strings, and every query covers the hour from S. The helpers render results as sorted
 * "name:slow/anomaly" strings, so null counts show up as "null".
 */
package com.veldevel.ocp.perf.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.perf.sql.SimpleStatService;
import com.veldevel.ocp.perf.sql.SqlStatProperties;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
class SimpleStatJobTest {

    /**
     * This instant is epoch second 1704067200, the base that the microsecond times below are
     * offset from.
     */
    static final OffsetDateTime S = OffsetDateTime.parse("2024-01-01T00:00:00Z");

    @Autowired
    private SimpleStatService service;

    @Autowired
    private SqlStatProperties properties;

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeEach
    void load() {
        for (String t : new String[] {"sql_audit_sample", "sql_audit_sample_v2", "sql_diagnosis"}) {
            jdbc.update("delete from " + t + " where ob_cluster_id between 4000 and 4099");
        }
        jdbc.update("delete from ob_tenant where id between 4000 and 4099");
        jdbc.update("delete from ob_cluster where id between 4000 and 4099");
        jdbc.update("insert into ob_cluster(id, name, ob_cluster_id) values (4000, 'j2a', 4000), (4001, 'j2b', 4001)");
        jdbc.update("insert into ob_tenant(id, name, ob_tenant_id, cluster_id) values (4000, 'sys', 4000, 4000),"
                + " (4001, 't1', 4001, 4000), (4002, 't2', 4002, 4001)");
        // table cluster tenant sql us-after-start inner; tenant 4099 is no longer in j2a
        for (String r : new String[] {"sample 4000 4001 s1 1 0", "sample 4000 4001 s1 2 0", "sample 4000 4001 s3 3 1",
                "sample 4000 4001 s4 -1 0", "sample_v2 4000 4001 s2 4 0", "sample 4000 4000 s5 5 0",
                "sample 4000 4099 s6 6 0", "sample 4001 4002 s1 1 0", "diagnosis 4000 4001 s1 1 0",
                "diagnosis 4000 4001 s1 2 0", "diagnosis 4000 4001 s7 3 1", "diagnosis 4000 4099 s8 4 0",
                "diagnosis 4001 4002 s9 5 0", "diagnosis 4001 4002 s10 3600000001 0"}) {
            // An offset of -1 µs lands just before S and 3600000001 µs lands just after S plus one
            // hour, so both rows fall outside the query window.
            String[] f = r.split(" ");
            String table = f[0].equals("diagnosis") ? "sql_diagnosis" : "sql_audit_" + f[0];
            // Diagnosis rows time their column as diagnosis_time_us and sample rows as
            // request_time_us; the cluster name follows the cluster id.
            jdbc.update("insert into " + table + "(ob_cluster_id, cluster_name, ob_tenant_id, sql_id, "
                    + (f[0].equals("diagnosis") ? "diagnosis" : "request") + "_time_us, is_inner_sql) values"
                    + " (?, ?, ?, ?, ?, ?)", f[1], f[1].equals("4000") ? "j2a" : "j2b", f[2], f[3],
                    1704067200000000L + Long.parseLong(f[4]), f[5].equals("1"));
        }
    }

    String clusters(boolean user, boolean anomaly, Long... ids) {
        return service.getClusterStat(S, S.plusHours(1), user, anomaly, List.of(ids)).stream()
                .map(c -> c.getClusterName() + ":" + c.getSlowSqlCount() + "/" + c.getAnomalySqlCount())
                .sorted().collect(Collectors.joining(" "));
    }

    String tenants(Long clusterId, boolean user, boolean anomaly) {
        return service.getTenantStat(S, S.plusHours(1), clusterId, user, anomaly).stream()
                .map(t -> t.getTenantName() + ":" + t.getSlowSqlCount() + "/" + t.getAnomalySqlCount())
                .sorted().collect(Collectors.joining(" "));
    }

    @Test
    void countsSlowAndAnomalySqlPerClusterAndTenant() {
        // distinct SQL in the window; counts of tenant 4099, no longer in j2a, left out
        assertThat(clusters(false, false, 4000L, 4001L)).isEqualTo("j2a:4/2 j2b:1/1");
        // sys has only s5 and no diagnosis row, so its anomaly count is null rather than 0.
        assertThat(tenants(4000L, false, false)).isEqualTo("sys:1/null t1:3/2");
    }

    @Test
    void flagsFilterAndUnknownCluster() {
        // User-only drops the inner SQL s3 from the slow count and s7 from the anomaly count.
        assertThat(clusters(true, false, 4000L, 4001L)).isEqualTo("j2a:3/1 j2b:1/1");
        assertThat(tenants(4000L, true, false)).isEqualTo("sys:1/null t1:2/1");
        // Anomaly-only leaves slow counts null.
        assertThat(clusters(false, true, 4000L, 4001L)).isEqualTo("j2a:null/2 j2b:null/1");
        // sys drops out of the result because it has no anomaly rows.
        assertThat(tenants(4000L, false, true)).isEqualTo("t1:null/2");
        assertThat(clusters(false, false, 4001L)).isEqualTo("j2b:1/1");
        // 4099 is not a cluster id, only a tenant id left in the samples.
        assertThrows(NotFoundException.class, () -> tenants(4099L, false, false));
    }

    @Test
    void capsSlowCountsAndCountsExplicitly() {
        // The properties bean is shared by the whole test context, so the original limit is put
        // back in the finally block.
        int limit = properties.getSlowSqlLimit();
        try {
            properties.setSlowSqlLimit(1);
            // A limit of 1 caps j2a's slow count from 4 to 1 and leaves the anomaly count alone.
            assertThat(clusters(false, false, 4000L)).isEqualTo("j2a:1/2");
            assertThat(tenants(4000L, false, false)).isEqualTo("sys:1/null t1:1/2");
            properties.setSlowSqlLimit(limit);
            // one call of slowSql per tenant but sys, the same count as the SQL path: s1 (two samples), s2, s3
            properties.setCountSlowSqlExplicitly(true);
            assertThat(tenants(4000L, true, false)).isEqualTo("t1:3/1");
        } finally {
            properties.setSlowSqlLimit(limit);
            properties.setCountSlowSqlExplicitly(false);
        }
    }
}
