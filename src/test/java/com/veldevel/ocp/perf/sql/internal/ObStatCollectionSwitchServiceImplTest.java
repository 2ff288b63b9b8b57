/*
 * Unit test of ObStatCollectionSwitchServiceImpl with Mockito mocks injected for the config
 * mapper, cluster lookup, task manager and property manager. Each cluster id the service passes
 * resolves to OB cluster 8000 named "j8" with no zones, and extra diagnose collection is off
 * unless a test turns it on. The tests cover pairing off intervals out of config history, building
 * the current switch event from cluster rows with a fallback to global config, and which keys end
 * up in the submitted task's context. Lenient strictness lets setup stubs go unused in some tests.
 */
package com.veldevel.ocp.perf.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.sql.entity.ObClusterCollectionConfigEntity;
import com.veldevel.ocp.perf.sql.entity.ObGlobalCollectionConfigEntity;
import com.veldevel.ocp.perf.sql.metadb.dao.ObClusterCollectionConfigMapper;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchEvent;
import com.veldevel.ocp.perf.sql.param.ClusterCollectionSwitchParam;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class ObStatCollectionSwitchServiceImplTest {

    @Mock
    private ObClusterCollectionConfigMapper mapper;

    @Mock
    private ClusterDaoManager clusterDaoManager;

    @Mock
    private TaskInstanceManager taskInstanceManager;

    @Mock
    private PropertyManager propertyManager;

    @InjectMocks
    private ObStatCollectionSwitchServiceImpl service;

    @BeforeEach
    void cluster() {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setObClusterId(8000L);
        cluster.setName("j8");
        cluster.setZones(List.of());
        // anyLong lets the service's cluster id 1 resolve to this entity, so the mapper stubs
        // below are keyed by its 8000 and "j8" instead.
        when(clusterDaoManager.nullSafeGetCluster(anyLong())).thenReturn(cluster);
        when(propertyManager.getEnableExtraDiagnoseCollect()).thenReturn(false);
    }

    @Test
    void offIntervalsArePairedFromHistory() {
        List<ObClusterCollectionConfigEntity> rows = new ArrayList<>();
        // off 1, off 2, on 3, on 4, off 5, on 6, off 7, on 8, off 9 (open)
        String offs = "110010101";
        for (int i = 0; i < offs.length(); i++) {
            rows.add(config("sql_audit", offs.charAt(i) == '1' ? "ALL" : "", i + 1));
        }
        // The history is looked up by the upper-case kind "SQL_AUDIT", while the rows carry the
        // lower-case collection name.
        when(mapper.listClusterSqlStatConfigHistory(8000L, "j8", "SQL_AUDIT", null, null)).thenReturn(rows);
        // The newest three intervals come back newest first: the open one from second 9, then 7–8,
        // then 5–6. The older 1–3 interval is dropped by the limit.
        List<Interval> all = service.listCollectionSwitchOffIntervalLimit3(1, null, null).getOffIntervalList();
        assertThat(all).hasSize(3);
        assertThat(all.get(0).start).isEqualTo(Instant.ofEpochSecond(9));
        // The open interval is closed at the current time.
        assertThat(all.get(0).end).isAfter(Instant.now().minusSeconds(5));
        assertThat(all.subList(1, 3)).containsExactly(interval(7, 8), interval(5, 6));
        // In the window 0–4, the consecutive offs at 1 and 2 merge into one interval ending at the
        // on at 3, and the second on at 4 adds nothing.
        assertThat(service.listCollectionSwitchOffIntervalLimit3(1, time(0), time(4)).getOffIntervalList())
                .containsExactly(interval(1, 3));
    }

    @Test
    void clusterConfigFallsBackToGlobalAndSessionNeedsExtraDiagnose() {
        // Only sql_audit has a cluster row, with an empty expression, so it is on; the other
        // pipelines get no cluster row from the mock and fall back to global config.
        when(mapper.getClusterLatestSqlStatConfig(8000L, "j8", "sql_audit")).thenReturn(config("sql_audit", "", 7));
        when(mapper.getGlobalLatestSqlStatConfig(any())).thenAnswer(a -> global(a.getArgument(0), true));
        // A more specific stub made later wins for "plan_stat", so the plan global is disabled and
        // every other global is enabled.
        when(mapper.getGlobalLatestSqlStatConfig("plan_stat")).thenReturn(global("plan_stat", false));
        CollectionSwitchEvent event = service.getCurrentClusterSwitchEvent(1);
        assertThat(event.getUpdateTime()).isEqualTo(time(7));
        // The order is overall, plan, slow SQL and session. Session is false even though its
        // global config is enabled, because extra diagnose is off.
        assertThat(List.of(event.getSwitchOn(), event.getPlanStatSwitchOn(), event.getSlowSqlSwitchOn(),
                event.getSessionEventSwitchOn())).containsExactly(true, false, true, false);
        when(propertyManager.getEnableExtraDiagnoseCollect()).thenReturn(true);
        // With extra diagnose on, session follows its enabled global config.
        assertThat(service.getCurrentClusterSwitchEvent(1).getSessionEventSwitchOn()).isTrue();
    }

    @Test
    void unchangedPipelinesAreLeftOutOfContext() {
        ClusterCollectionSwitchParam param = new ClusterCollectionSwitchParam();
        param.setClusterId(1L);
        // Every pipeline's cluster row is on except plan_stat, which is already off with "z1".
        // Switching off therefore leaves the plan key out, and every key present carries false;
        // cluster_id is not a boolean.
        when(mapper.getClusterLatestSqlStatConfig(any(), any(), any())).thenAnswer(a -> config(a.getArgument(2), "", 1));
        when(mapper.getClusterLatestSqlStatConfig(any(), any(), eq("plan_stat"))).thenReturn(config("plan_stat", "z1", 1));
        when(mapper.getGlobalLatestSqlStatConfig(any())).thenAnswer(a -> global(a.getArgument(0), true));
        assertThat(submittedContext(param)).containsOnlyKeys("cluster_id", "enable_sql_collection",
                "enable_sql_plan_monitor_collection", "enable_sql_transaction_collection",
                "enable_session_collection", "enable_slow_sql_collection").doesNotContainValue(true);

        param.setEnableCollection(true);
        when(propertyManager.getEnableExtraDiagnoseCollect()).thenReturn(true);
        // Now every cluster row is off, the slow SQL global is disabled and extra diagnose is on.
        // The switch to on is expected to carry the plan and session keys, drop the slow SQL key,
        // and set no key to false.
        when(mapper.getClusterLatestSqlStatConfig(any(), any(), any())).thenAnswer(a -> config(a.getArgument(2), "z1", 1));
        when(mapper.getGlobalLatestSqlStatConfig("slow_sql")).thenReturn(global("slow_sql", false));
        assertThat(submittedContext(param)).containsOnlyKeys("cluster_id", "enable_sql_collection",
                "enable_sql_plan_monitor_collection", "enable_sql_plan_collection", "enable_sql_transaction_collection",
                "enable_session_collection").doesNotContainValue(false);
    }

    private Map<String, Object> submittedContext(ClusterCollectionSwitchParam param) {
        // Clears earlier submissions so that verify, which expects exactly one call, sees only
        // this switch.
        Mockito.clearInvocations(taskInstanceManager);
        service.modifyClusterCollectionSwitch(param);
        ArgumentCaptor<Context> context = ArgumentCaptor.forClass(Context.class);
        Mockito.verify(taskInstanceManager).submitManualTask(any(), context.capture());
        return context.getValue().getValues();
    }

    private static OffsetDateTime time(long second) {
        return OffsetDateTime.ofInstant(Instant.ofEpochSecond(second), ZoneOffset.UTC);
    }

    private static Interval interval(long start, long end) {
        return Interval.of(Instant.ofEpochSecond(start), Instant.ofEpochSecond(end));
    }

    /**
     * Builds a cluster config row whose update time is the given epoch second in UTC.
     */
    private static ObClusterCollectionConfigEntity config(String task, String disableExpr, long second) {
        return ObClusterCollectionConfigEntity.builder().collectionName(task).disableCollectExpr(disableExpr)
                .updateTime(time(second)).build();
    }

    private static ObGlobalCollectionConfigEntity global(String task, boolean enable) {
        ObGlobalCollectionConfigEntity global = new ObGlobalCollectionConfigEntity();
        global.setCollectionName(task);
        global.setEnableCollect(enable);
        return global;
    }
}
