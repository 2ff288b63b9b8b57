/*
 * Unit-tests how the plan, physical explain and SQL text access classes combine their
 * first-version DAO and V2 DAO, with all six DAOs mocked and injected into each of the three
 * classes. A DAO stubbed to answer on the first call and return null on the second shows which
 * table is asked first, and that a null passes the call on to the other table. List stubs show the
 * order of concatenation and the rule for duplicates.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.model.NewSqlLabelStat;
import com.veldevel.ocp.perf.sql.monitordb.dao.PlanDao;
import com.veldevel.ocp.perf.sql.monitordb.dao.PlanExplainDao;
import com.veldevel.ocp.perf.sql.monitordb.dao.PlanExplainV2Dao;
import com.veldevel.ocp.perf.sql.monitordb.dao.PlanV2Dao;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlTextDao;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlTextV2Dao;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextAny;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextGroup;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class PlanTextAccessRulesTest {

    @Mock
    private PlanDao planDao;
    @Mock
    private PlanV2Dao planV2Dao;
    @Mock
    private PlanExplainDao explainDao;
    @Mock
    private PlanExplainV2Dao explainV2Dao;
    @Mock
    private SqlTextDao textDao;
    @Mock
    private SqlTextV2Dao textV2Dao;
    @InjectMocks
    private PlanDbAccessImpl plans;
    @InjectMocks
    private PlanPhysicalExplainDbAccessImpl explains;
    @InjectMocks
    private SqlTextDbAccessImpl texts;

    @Test
    void queryLastPrefersV2AndQuerySinglePrefersV1() {
        PlanEntity v1 = new PlanEntity();
        PlanEntity v2 = new PlanEntity();
        // The all-null arguments match the all-null stubs by equality. V2 answers v2 on the first
        // call and null on the second, so the second result must come from the first-version DAO.
        when(planV2Dao.queryLast(null, null, null, null, null, null, null, null, null, null, null, null))
                .thenReturn(v2, (PlanEntity) null);
        when(planDao.queryLast(null, null, null, null, null, null, null, null, null, null, null, null)).thenReturn(v1);
        assertThat(plans.queryLast(null, null, null, null, null, null, null, null, null, null, null, null)).isSameAs(v2);
        assertThat(plans.queryLast(null, null, null, null, null, null, null, null, null, null, null, null)).isSameAs(v1);

        // For querySingle the order flips: the first-version DAO answers first, and V2 is asked
        // only after it returns null.
        when(planDao.querySingle(null, null, null, null, null, null, null, null)).thenReturn(v1, (PlanEntity) null);
        when(planV2Dao.querySingle(null, null, null, null, null, null, null, null)).thenReturn(v2);
        assertThat(plans.querySingle(null, null, null, null, null, null, null, null)).isSameAs(v1);
        assertThat(plans.querySingle(null, null, null, null, null, null, null, null)).isSameAs(v2);
    }

    @Test
    void physicalExplainConcatenatesV1ThenV2() {
        QueryExplainByPlan query = new QueryExplainByPlan();
        PlanPhysicalExplainEntity a = new PlanPhysicalExplainEntity();
        a.setOperatorId(1);
        PlanPhysicalExplainEntity b = new PlanPhysicalExplainEntity();
        when(explainDao.queryByPlan(query)).thenReturn(List.of(a));
        when(explainV2Dao.queryByPlan(query)).thenReturn(List.of(b));
        // The first-version list comes before the V2 list, and nothing is dropped.
        assertThat(explains.queryByPlan(query)).containsExactly(a, b);
    }

    @Test
    void textsWriteV2DeduplicateV1FirstQueryAnyV2FirstConcatenateNewSql() {
        SqlTextEntity v1 = text(1L, 1L, "v1");
        // Writing goes to the V2 DAO only. The check for no first-version interaction must run
        // here, before queryGroup below calls that DAO.
        texts.batchReplaceInto(List.of(v1));
        verify(textV2Dao).batchReplaceInto(List.of(v1));
        verifyNoInteractions(textDao);

        // same key from V2 (other server) dropped; other database kept
        SqlTextEntity v2 = text(1L, 2L, "v2");
        // v2 shares v1's database id and SQL id but has another server id and text; otherDb shares
        // v1's server id but has another database id.
        SqlTextEntity otherDb = text(2L, 1L, "v2");
        QuerySqlTextGroup group = QuerySqlTextGroup.builder().build();
        when(textDao.queryGroup(group)).thenReturn(List.of(v1));
        when(textV2Dao.queryGroup(group)).thenReturn(List.of(v2, otherDb));
        // The first-version copy wins a duplicate, and the test leaves the order of the merged
        // list open.
        assertThat(texts.queryGroup(group)).containsExactlyInAnyOrder(v1, otherDb);

        QuerySqlTextAny any = QuerySqlTextAny.builder().build();
        // For queryAny, V2 is asked first, the reverse of the preference in queryGroup.
        when(textV2Dao.queryAny(any)).thenReturn(v2, (SqlTextEntity) null);
        when(textDao.queryAny(any)).thenReturn(v1);
        assertThat(texts.queryAny(any)).isSameAs(v2);
        assertThat(texts.queryAny(any)).isSameAs(v1);

        NewSqlLabelStat a = new NewSqlLabelStat();
        NewSqlLabelStat b = new NewSqlLabelStat();
        b.setSqlId("b");
        when(textDao.getNewSql(null, null, null, null, null, null, null, null, null, null)).thenReturn(List.of(a));
        when(textV2Dao.getNewSql(null, null, null, null, null, null, null, null, null, null)).thenReturn(List.of(a, b));
        // New-SQL lists are joined first-version list first with no duplicates removed, so a
        // appears twice.
        assertThat(texts.getNewSql(null, null, null, null, null, null, null, null, null, null))
                .containsExactly(a, a, b);
    }

    /**
     * Every built text has SQL id S1; only the database id, server id and text vary.
     */
    private static SqlTextEntity text(Long obDbId, Long obServerId, String sqlText) {
        SqlTextEntity e = new SqlTextEntity();
        e.obDbId = obDbId;
        e.obServerId = obServerId;
        e.sqlId = "S1";
        e.sqlText = sqlText;
        return e;
    }
}
