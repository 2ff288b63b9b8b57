/*
 * Unit-tests the rules of the SQL text service with every collaborator mocked: the text access
 * returns a chosen entity, and each test reads what getAny or batchGetSqlText makes of it. The
 * helpers build a context that holds only a cluster version, and a parameter with a fixed one-hour
 * interval, so each rule can be varied on its own. The rules covered are rebuilding a too-long
 * statement from the full text, the dynamic SQL id lookup, the outline version cut-off and the
 * per-day keys of a batch call.
 */
package com.veldevel.ocp.perf.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.perf.sql.SqlInfoCacheService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.access.DynamicSqlAccess;
import com.veldevel.ocp.perf.sql.access.SqlTextAccess;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextAny;
import com.veldevel.ocp.perf.sql.param.BatchQuerySqlTextParam;
import com.veldevel.ocp.perf.sql.param.QuerySqlTextParam;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class SqlTextServiceRulesTest {
    @Mock
    SqlStatProperties properties;
    @Mock
    SqlStatContextServiceImpl contextService;
    @Mock
    SqlTextAccess sqlTextDao;
    @Mock
    SqlInfoCacheService sqlInfoCacheService;
    @Mock
    DynamicSqlAccess dynamicSqlDao;
    @InjectMocks
    SqlTextServiceImpl service;

    static SqlStatDataContext context(String version) {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setObVersion(version);
        return new SqlStatDataContext(cluster, new ObTenantEntity(), Collections.emptyList());
    }

    QuerySqlTextParam param(String sqlId, boolean dynamic) {
        QuerySqlTextParam p = new QuerySqlTextParam();
        p.sqlId = sqlId;
        p.dynamicSql = dynamic;
        p.interval = Interval.of(Instant.parse("2024-01-01T10:00:00Z"), Instant.parse("2024-01-01T11:00:00Z"));
        return p;
    }

    /**
     * Stubs the text query to return an entity whose full text contains the literal 1. A rebuilt
     * statement therefore shows up as that text with 1 replaced by a question mark.
     */
    String statementOf(String stored, String version, boolean dynamic) {
        SqlTextEntity e = new SqlTextEntity();
        e.statement = stored;
        e.sqlText = "select a from t where id = 1";
        when(sqlTextDao.queryAny(any())).thenReturn(e);
        return service.getAny(context(version), param("S1", dynamic)).getStatement();
    }

    @Test
    void longStatementIsRebuiltFromFullText() {
        // A statement of 4095 characters passes through unchanged. One more character makes the
        // service drop the stored statement and rebuild it from the full text.
        String s = "x".repeat(4095);
        assertThat(statementOf(s, "3.1", false)).isEqualTo(s);
        assertThat(statementOf(s + "x", "3.1", false)).isEqualTo("select a from t where id = ?");
    }

    @Test
    void dynamicSqlQueriesRealSqlIdAndOutlineDependsOnVersion() {
        // Any statement-id lookup returns REAL, and the text query must then carry that id.
        when(dynamicSqlDao.getAnySqlIdByStatementId(any(), any(), any(), any(), any(), anyLong(), anyLong()))
                .thenReturn("REAL");
        // With dynamic set, even a short stored statement is replaced by the one rebuilt from the
        // full text.
        assertThat(statementOf("stored", "3.1", true)).isEqualTo("select a from t where id = ?");
        ArgumentCaptor<QuerySqlTextAny> query = ArgumentCaptor.forClass(QuerySqlTextAny.class);
        verify(sqlTextDao).queryAny(query.capture());
        assertThat(query.getValue().sqlId).isEqualTo("REAL");

        // The text stub from statementOf still holds here, so only the version varies: 2.2.70
        // gives no outline support and 2.2.71 gives it.
        assertThat(service.getAny(context("2.2.70"), param("S1", false)).isSupportOutline()).isFalse();
        assertThat(service.getAny(context("2.2.71"), param("S1", false)).isSupportOutline()).isTrue();
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchGetSqlTextAsksEveryUtcDayTouched() {
        BatchQuerySqlTextParam p = new BatchQuerySqlTextParam();
        p.sqlList = List.of(Pair.of("db", "A"));
        // The interval starts at noon and ends exactly at midnight three days later, so three UTC
        // midnights are expected as keys. The closing midnight itself is not a key.
        p.interval = Interval.of(Instant.parse("2024-01-01T12:00:00Z"), Instant.parse("2024-01-04T00:00:00Z"));
        service.batchGetSqlText(p);
        ArgumentCaptor<Map<Instant, Set<String>>> days = ArgumentCaptor.forClass(Map.class);
        verify(sqlInfoCacheService).getSqlInfoMap(any(), days.capture());
        // Each day's set holds only SQL id A; the database name from the pair is not part of it.
        assertThat(days.getValue()).containsOnlyKeys(Instant.parse("2024-01-01T00:00:00Z"),
                Instant.parse("2024-01-02T00:00:00Z"), Instant.parse("2024-01-03T00:00:00Z"))
                .allSatisfy((day, ids) -> assertThat(ids).containsExactly("A"));
    }
}
