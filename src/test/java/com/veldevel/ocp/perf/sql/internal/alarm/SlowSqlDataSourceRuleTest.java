/*
 * Mockito unit tests of SlowSqlDataSource.collect with every collaborator mocked: filtering by the
 * cluster's exclude list and by row age, the per-cluster cursor kept in AlarmTaskExecuteId, and
 * the circuit breaker around failing queries. Each test uses its own cluster name, so the cursor
 * it reads back is written only by that test. The helper cluster() both builds the cluster and
 * stubs the properties and the tenant lookup that collect consults.
 */
package com.veldevel.ocp.perf.sql.internal.alarm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.alarm.ISqlAggregateDataService;
import com.veldevel.ocp.alarm.helper.AlarmTaskExecuteId;
import com.veldevel.ocp.alarm.model.SqlAggregateData;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.perf.sql.SqlInfoCacheService;
import com.veldevel.ocp.perf.sql.access.SqlAuditSampleDataAccess;
import com.veldevel.ocp.perf.sql.entity.SlowSqlAlarmEntity;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

/**
 * Lenient strictness because cluster() stubs properties and tenants that not every test goes on to
 * use.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class SlowSqlDataSourceRuleTest {

    /**
     * Fixed once so the ages given to row() and the now passed to collect agree to the second.
     */
    private static final OffsetDateTime NOW = OffsetDateTime.now();

    @Mock
    private SqlAuditSampleDataAccess samples;

    @Mock
    private ISqlAggregateDataService aggregates;

    @Mock
    private PropertyManager properties;

    @Mock
    private TenantDaoManager tenants;

    @Mock
    private SqlInfoCacheService sqlInfos;

    /**
     * Built by Mockito with the mocks above injected in place of its dependencies.
     */
    @InjectMocks
    private SlowSqlDataSource dataSource;

    private ObClusterOverviewEntity cluster(String name) {
        // Excludes tenant t5002 by name and tenant 5009 by ob tenant id; 600 s is the age beyond
        // which rows count as expired, and 300 s is how long the breaker stays open.
        when(properties.getSlowSqlDataSourceExcludeOBClusterList()).thenReturn("j345-x:t5002,j345-x:5009");
        when(properties.getQuerySlowSqlExpiredSeconds()).thenReturn(600L);
        when(properties.getSlowSqlDataSourceCircuitBreakerSeconds()).thenReturn(300L);
        ObTenantEntity tenant = new ObTenantEntity();
        tenant.setId(5011L);
        tenant.setName("t5002");
        tenant.setObTenantId(5002L);
        // Lets collect resolve the tenant name t5002 of cluster 5001 to ob tenant id 5002.
        when(tenants.listTenant(5001L)).thenReturn(List.of(tenant));
        ObClusterOverviewEntity cluster = new ObClusterOverviewEntity();
        cluster.setId(5001L);
        cluster.setName(name);
        cluster.setObClusterId(5051L);
        return cluster;
    }

    /**
     * A row with the given id, tenant and age, whose start and end are both secondsAgo before NOW;
     * every other number is set to 1.
     */
    private static SlowSqlAlarmEntity row(long id, long obTenantId, long secondsAgo) {
        SlowSqlAlarmEntity e = new SlowSqlAlarmEntity();
        e.id = id;
        e.clusterName = "j345-x";
        e.obTenantId = obTenantId;
        e.sqlId = "S";
        e.startTimeUs = e.endTimeUs = TimeUtils.toUs(NOW.minusSeconds(secondsAgo));
        e.obClusterId = e.obServerId = e.obDbId = e.obUserId = e.exec = e.maxAffectedRows = e.returnRows = 1L;
        e.maxReturnRows = e.totalWaits = e.maxTotalWaitTimeUs = e.remotePlanCount = e.distPlanCount = 1L;
        e.maxElapsedTimeUs = 1L;
        e.avgAffectedRows = e.avgReturnRows = e.avgTotalWaitTimeUs = e.avgElapsedTimeUs = 1.0;
        return e;
    }

    private static Long cursor(String name) {
        // Class.toString puts "class " before the name, so the key is that text plus "-" and the
        // cluster name; -1 is returned when no cursor is stored.
        return AlarmTaskExecuteId.getCurrentExecuteId(SlowSqlDataSource.class + "-" + name, -1L);
    }

    @Test
    void excludedAndExpiredRowsAreDroppedButPassedByCursor() {
        when(samples.queryCountFromStatistics(any())).thenReturn(4);
        // Row 7 is kept; 8 is excluded by tenant name, 9 by ob tenant id, and 6 is 700 s old,
        // beyond the 600 s limit.
        when(samples.querySlowSqlForAlarmFromStatistics(any())).thenReturn(
                List.of(row(7, 5003, 10), row(8, 5002, 10), row(9, 5009, 10), row(6, 5003, 700)));
        dataSource.collect(List.of(cluster("j345-x")), NOW);
        ArgumentCaptor<List<SqlAggregateData>> saved = ArgumentCaptor.forClass(List.class);
        verify(aggregates).batchSave(saved.capture());
        assertThat(saved.getValue()).extracting(d -> d.getTags().get("slow_sql_data_id")).containsExactly("7");
        // The cursor reaches 9, the largest id among the kept and excluded rows, so dropped rows
        // are not fetched again.
        assertThat(cursor("j345-x")).isEqualTo(9L);

        // A round where the only row is excluded.
        when(samples.querySlowSqlForAlarmFromStatistics(any())).thenReturn(List.of(row(10, 5002, 10)));
        dataSource.collect(List.of(cluster("j345-x")), NOW);
        // verify counts calls across both rounds, so a single batchSave overall means the second
        // round saved nothing, yet its cursor still moved to 10.
        verify(aggregates).batchSave(any());
        assertThat(cursor("j345-x")).isEqualTo(10L);
    }

    @Test
    void emptyResultKeepsCursor() {
        // The first count is 0 and the second is 1.
        when(samples.queryCountFromStatistics(any())).thenReturn(0, 1);
        dataSource.collect(List.of(cluster("j345-e"), cluster("j345-e")), NOW);
        // Only the second pass, whose count is 1, queries rows; that query returns the mock's
        // default empty list.
        verify(samples).querySlowSqlForAlarmFromStatistics(any());
        verifyNoInteractions(aggregates);
        // The stored cursor reads 0 rather than the helper's -1 fallback.
        assertThat(cursor("j345-e")).isEqualTo(0L);
    }

    @Test
    void breakerSkipsQueriesAfterThreeFailuresUntilItsSecondsPass() {
        when(samples.queryCountFromStatistics(any())).thenThrow(new IllegalStateException("down"));
        ObClusterOverviewEntity cluster = cluster("j345-b");
        // Four rounds while the count query keeps throwing.
        for (int i = 0; i < 4; i++) {
            dataSource.collect(List.of(cluster), NOW);
        }
        // Only three attempts: after the third failure the fourth round skips the query.
        verify(samples, times(3)).queryCountFromStatistics(any());
        // 301 s later is past the 300 s breaker, so the query is tried once more.
        dataSource.collect(List.of(cluster), NOW.plusSeconds(301));
        verify(samples, times(4)).queryCountFromStatistics(any());
        assertThat(cursor("j345-b")).isEqualTo(0L);
    }
}
