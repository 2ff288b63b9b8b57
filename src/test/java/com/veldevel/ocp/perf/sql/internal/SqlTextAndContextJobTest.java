/*
 * Runs the SQL text service and the stat-context service against the test profile's database,
 * seeding rows with ids from 6000 to 6099 before each test. The seed has two clusters on versions
 * 3.1.4 and 4.2.1, three tenants, two servers, three database rows, a real j67db.t67 table, and
 * two text rows that share SQL id S67 across two databases. The first test reads that text singly
 * and in batch. The second reads context, server address maps, table schemas and database ids and
 * names from the same seed.
 */
package com.veldevel.ocp.perf.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.model.SqlText;
import com.veldevel.ocp.perf.sql.model.TableSchema;
import com.veldevel.ocp.perf.sql.param.BatchQuerySqlTextParam;
import com.veldevel.ocp.perf.sql.param.QuerySqlTextParam;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils.PerfSqlStatTable;

import java.time.Instant;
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
class SqlTextAndContextJobTest {

    @Autowired
    private SqlTextServiceImpl texts;

    @Autowired
    private SqlStatContextServiceImpl contexts;

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeEach
    void load() {
        // Each entry holds a table name and the id column to range over, so the concatenation
        // forms a whole where clause. Deleting first means each of the two tests starts from the
        // same seeded rows.
        for (String t : new String[] {"ob_server where id", "ob_tenant where id", "ob_cluster where id",
                "stub_ob_database where cluster_id", "sql_text_v2 where ob_cluster_id"}) {
            jdbc.update("delete from " + t + " between 6000 and 6099");
        }
        jdbc.update("insert into ob_cluster(id, name, ob_cluster_id, ob_version) values (6000, 'j67', 6000, '3.1.4'),"
                + " (6001, 'j67b', 6001, '4.2.1')");
        jdbc.update("insert into ob_tenant(id, name, ob_tenant_id, mode, cluster_id) values"
                + " (6000, 't67', 6000, 'MYSQL', 6000), (6001, 't67b', 6000, 'MYSQL', 6001),"
                + " (6002, 't67c', 6001, 'MYSQL', 6001)");
        jdbc.update("insert into ob_server(id, ob_server_id, ip, port, cluster_id) values"
                + " (6000, 6000, 'h1', 2881, 6000), (6001, 6001, 'h2', 2881, 6000)");
        // The third row's name differs from the first only in case, and the second row's name is
        // padded with spaces and capitalised. Assertions below find both of them by lower-case
        // names.
        jdbc.update("insert into stub_ob_database values (6000, 6000, 6000, 'j67db'), (6000, 6000, 6001, ' Other '),"
                + " (6001, 6001, 6002, 'J67DB')");
        // A real schema and table give getTableSchema columns and a primary key to read, and if
        // not exists keeps a repeated create from failing.
        jdbc.update("create schema if not exists j67db");
        jdbc.update("create table if not exists j67db.t67 (id int primary key, name varchar(8))");
        // Both text rows carry SQL id S67 with different database ids and names. Both take the
        // current time, so they fall inside the one-hour interval that the first test builds
        // afterwards.
        jdbc.update("insert into sql_text_v2(ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, db_name, user_name,"
                + " sql_id, sql_text, statement, sql_type, collect_time_us) values (6000, 'j67', 6000, 6000, 'j67db',"
                + " 'u67', 'S67', 'select name from t67 where id = 5', 'select name from t67 where id = ?',"
                + " 'SELECT', ?), (6000, 'j67', 6000, 6001, 'other', 'u67', 'S67', 'select 1', 'select ?',"
                + " 'SELECT', ?)",
                TimeUtils.toUs(Instant.now()), TimeUtils.toUs(Instant.now()));
    }

    @Test
    void getsSqlTextOfLoadedText() {
        QuerySqlTextParam p = new QuerySqlTextParam();
        p.clusterId = 6000L;
        p.tenantId = 6000L;
        p.dbName = "j67db";
        p.sqlId = "S67";
        p.parseTable = true;
        // The interval ends at the moment it is built, which is after load inserted the rows, so
        // their collect times lie inside it.
        p.interval = Interval.of(Instant.now().minusSeconds(3600), Instant.now());
        SqlText text = texts.getAny(p);
        assertThat(text.getStatement()).isEqualTo("select name from t67 where id = ?");
        // supportOutline is true here because cluster 6000 runs 3.1.4, above the 2.2.71 cut-off
        // that SqlTextServiceRulesTest checks.
        assertThat(text).extracting("dbName", "userName", "sqlType", "supportOutline")
                .containsExactly("j67db", "u67", "SELECT", true);
        // The statement names t67 without a schema, so the parsed table has a null first field.
        assertThat(text.getTables()).containsExactly(new PerfSqlStatTable(null, "t67"));
        // The batch call reuses the same cluster, tenant and interval, and its results carry a
        // null fulltext.
        BatchQuerySqlTextParam b = new BatchQuerySqlTextParam();
        b.clusterId = 6000L;
        b.tenantId = 6000L;
        b.sqlList = List.of(Pair.of("j67db", "S67"));
        b.interval = p.interval;
        // the same SQL id in two databases gives both texts
        assertThat(texts.batchGetSqlText(b)).extracting("sqlId", "statement", "dbName", "fulltext")
                .containsExactlyInAnyOrder(tuple("S67", "select name from t67 where id = ?", "j67db", null),
                        tuple("S67", "select ?", "other", null));
    }

    @Test
    void getsContextServersAndTableSchema() {
        // With a null third argument, the context still lists both seeded servers of cluster 6000
        // by ob server id, in id order.
        SqlStatDataContext c = contexts.getContext(6000L, 6000L, null);
        assertThat(c).extracting("obClusterId", "obTenantId", "clusterName", "obVersion", "obServerIds")
                .containsExactly(6000L, 6000L, "j67", "3.1.4", List.of(6000L, 6001L));
        // Each address is the ip and the port joined by a colon, and the second map is the first
        // one inverted.
        assertThat(contexts.serverObIdToAddress(6000L)).isEqualTo(Map.of(6000L, "h1:2881", 6001L, "h2:2881"));
        assertThat(contexts.serverAddressToObId(6000L)).isEqualTo(Map.of("h1:2881", 6000L, "h2:2881", 6001L));
        TableSchema schema = contexts.getTableSchema(6000L, 6000L, "j67db", "t67");
        // Column names come back in upper case although the table was created with lower-case
        // names, and the primary key appears as an index on ID.
        assertThat(schema.getColumns()).extracting("columnName").containsExactly("ID", "NAME");
        assertThat(schema.getIndexes()).extracting("columnNames").containsExactly(List.of("ID"));
        // a 4.x tenant sees only its own cluster's and tenant's databases
        assertThat(contexts.getTableSchema(6001L, 6001L, "j67db", "t67")).extracting("columns", "indexes")
                .containsExactly(List.of(), List.of());
        assertThat(contexts.getTableSchema(6001L, 6002L, "j67db", "t67").getColumns()).hasSize(2);
        // a tenant of another cluster is not found; a database name is matched trimmed, ignoring case
        assertThatThrownBy(() -> contexts.getContext(6000L, 6001L, null)).isInstanceOf(NotFoundException.class);
        assertThat(contexts.getObDatabaseIdFromOb(6000L, 6000L, "other")).isEqualTo(6001L);
        assertThat(contexts.getDatabaseName(6000L, "j67", 6000L, 6000L)).isEqualTo("j67db");
    }
}
