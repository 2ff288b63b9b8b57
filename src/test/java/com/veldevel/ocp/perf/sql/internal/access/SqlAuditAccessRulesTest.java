/*
 * Unit-tests the SQL audit raw stat, sample and debug stat access classes, each of which combines
 * a first-version DAO and a V2 DAO, all mocked. The tests pin down which single-value lookups
 * favour which table, and when merged lists are combined by key, summed, sorted and cut. They also
 * check that sample counts add up.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditRawStatDao;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditRawStatV2Dao;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditSampleDao;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditSampleV2Dao;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditStatDebugDao;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditStatDebugV2Dao;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleList;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditStatTestParam;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class SqlAuditAccessRulesTest {

    @Mock
    private SqlAuditRawStatDao rawDao;
    @Mock
    private SqlAuditRawStatV2Dao rawV2Dao;
    @Mock
    private SqlAuditSampleDao sampleDao;
    @Mock
    private SqlAuditSampleV2Dao sampleV2Dao;
    @Mock
    private SqlAuditStatDebugDao debugDao;
    @Mock
    private SqlAuditStatDebugV2Dao debugV2Dao;
    @InjectMocks
    private SqlAuditRawStatDbAccessImpl stats;
    @InjectMocks
    private SqlAuditSampleDataDbAccessImpl samples;
    @InjectMocks
    private SqlAuditStatDebugDbAccessImpl debug;

    private static SqlAuditRawStatEntity stat(String sqlId, long startTimeUs, long elapsedTimeUs) {
        return SqlAuditRawStatEntity.builder().sqlId(sqlId).startTimeUs(startTimeUs).exec(1L)
                .elapsedTimeUs(elapsedTimeUs).build();
    }

    private static SqlAuditSampleEntity sample(String traceId, long requestTimeUs) {
        SqlAuditSampleEntity sample = new SqlAuditSampleEntity();
        sample.traceId = traceId;
        sample.requestTimeUs = requestTimeUs;
        return sample;
    }

    @Test
    void minStartAsksV1FirstAndMaxEndAsksV2First() {
        // A zero from the first-version DAO is returned as the minimum even though V2 has 7. Only
        // a null brings in V2's 7.
        when(rawDao.selectMinStartTimeUs(null, null, null, null, null, null)).thenReturn(0L, (Long) null);
        when(rawV2Dao.selectMinStartTimeUs(null, null, null, null, null, null)).thenReturn(7L);
        assertThat(stats.selectMinStartTimeUs(null, null, null, null, null, null)).isZero();
        assertThat(stats.selectMinStartTimeUs(null, null, null, null, null, null)).isEqualTo(7L);
        // V2 answers 0 and then 9, and the first-version DAO answers 5. A zero from V2 yields 5,
        // while 9 is returned as it is.
        when(rawV2Dao.selectMaxEndTimeUs(null, null, null, null, null, null, null)).thenReturn(0L, 9L);
        when(rawDao.selectMaxEndTimeUs(null, null, null, null, null, null, null)).thenReturn(5L);
        assertThat(stats.selectMaxEndTimeUs(null, null, null, null, null, null, null)).isEqualTo(5L);
        assertThat(stats.selectMaxEndTimeUs(null, null, null, null, null, null, null)).isEqualTo(9L);
    }

    @Test
    void listsAreSortedAndCutOnlyWithPositiveLimit() {
        QuerySqlAuditRawStatGroupBy group = new QuerySqlAuditRawStatGroupBy();
        // thenAnswer builds new entities on every call, so whatever one call does to the returned
        // rows cannot change what the next call sees.
        when(rawDao.queryGroupByDbUserSqlId(group)).thenAnswer(i -> List.of(stat("A", 0, 1), stat("B", 0, 3)));
        when(rawV2Dao.queryGroupByDbUserSqlId(group)).thenAnswer(i -> List.of(stat("A", 60, 5)));
        // With no limit set, A from both tables already comes back once, beside B, in no fixed
        // order.
        assertThat(stats.queryGroupByDbUserSqlId(group)).extracting("sqlId").containsExactlyInAnyOrder("A", "B");
        group.limit = 1;
        // With limit 1, A's elapsed times of 1 and 5 are summed to 6, which ranks A above B's 3,
        // and the list is cut to one entry.
        assertThat(stats.queryGroupByDbUserSqlId(group)).extracting("sqlId", "elapsedTimeUs")
                .containsExactly(tuple("A", 6L));
        QuerySqlAuditRawStatList list = new QuerySqlAuditRawStatList();
        when(rawDao.queryList(list)).thenReturn(List.of(stat("A", 60, 1)));
        when(rawV2Dao.queryList(list)).thenReturn(List.of(stat("B", 0, 1)));
        // Without a limit, the first-version list comes first, so A precedes B although A starts
        // later.
        assertThat(stats.queryList(list)).extracting("sqlId").containsExactly("A", "B");
        list.limit = 1;
        // With limit 1, the earlier-starting B from V2 is kept, so the limited list is no longer
        // in table order.
        assertThat(stats.queryList(list)).extracting("sqlId").containsExactly("B");
    }

    @Test
    void samplesMergeByTraceOnlyWhenBothStoresAnswer() {
        QuerySqlAuditSampleList query = QuerySqlAuditSampleList.builder().limit(5).offset(0).build();
        // There are two calls. In the first, V1 returns two T1 samples and V2 none. In the second,
        // V1 returns T1 at 1 and V2 returns T1 at 1 plus T2 at 2.
        when(sampleDao.queryList(query)).thenReturn(List.of(sample("T1", 1), sample("T1", 2)), List.of(sample("T1", 1)));
        when(sampleV2Dao.queryList(query)).thenReturn(List.of(), List.of(sample("T1", 1), sample("T2", 2)));
        // With V2 empty, both T1 samples from V1 survive unmerged.
        assertThat(samples.queryList(query)).extracting("traceId").containsExactly("T1", "T1");
        // Once both tables answer, the duplicate T1 collapses to one entry, and T2, with the later
        // request time of 2, comes first.
        assertThat(samples.queryList(query)).extracting("traceId").containsExactly("T2", "T1");
        QuerySqlAuditSampleGroupBy count = new QuerySqlAuditSampleGroupBy();
        when(sampleDao.queryCount(count)).thenReturn(2L);
        when(sampleV2Dao.queryCount(count)).thenReturn(3L);
        // Counts from the two tables are added: 2 plus 3.
        assertThat(samples.queryCount(count)).isEqualTo(5);
    }

    @Test
    void debugTopListMergesBySqlIdOnlyWithLimit() {
        SqlAuditStatTestParam param = new SqlAuditStatTestParam();
        when(debugDao.queryTenantTopForReport(param)).thenAnswer(i -> List.of(
                SqlAuditStatEntity.builder().sqlId("B").exec(1L).build(),
                SqlAuditStatEntity.builder().sqlId("A").exec(1L).build()));
        when(debugV2Dao.queryTenantTopForReport(param))
                .thenAnswer(i -> List.of(SqlAuditStatEntity.builder().sqlId("A").exec(1L).build()));
        // Without a limit, the lists are concatenated first table first, so A appears twice.
        assertThat(debug.queryTenantTopForReport(param)).extracting("sqlId").containsExactly("B", "A", "A");
        param.limit = 5;
        // With a limit, rows with the same SQL id merge and their exec counts are summed, A to 2.
        // The list is ordered by exec, A before B.
        assertThat(debug.queryTenantTopForReport(param)).extracting("sqlId", "exec")
                .containsExactly(tuple("A", 2L), tuple("B", 1L));
    }
}
