package com.veldevel.ocp.perf.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.perf.sql.ObStatCollectionSwitchService;
import com.veldevel.ocp.perf.sql.internal.enums.SqlCollectPipelineType;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchEvent;
import com.veldevel.ocp.perf.sql.param.ClusterCollectionSwitchParam;

import java.time.Instant;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
class ObStatCollectionSwitchJobTest {

    @Autowired
    private ObStatCollectionSwitchService service;

    @Autowired
    private HostAgentService agents;

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeEach
    void load() {
        for (String t : new String[] {"ob_cluster_collection_config_history where ob_cluster_id",
                "ob_agent_collection_config_history where id", "host_agent_config_properties_change_history where id",
                "ob_server where id", "ob_zone where id", "ob_cluster where id"}) {
            jdbc.update("delete from " + t + " between 8000 and 8099");
        }
        jdbc.update("insert into ob_cluster(id, name, ob_cluster_id) values (8000, 'j8', 8000)");
        jdbc.update("insert into ob_zone values (8000, 'z1', 8000), (8001, 'z2', 8000)");
        jdbc.update("insert into ob_server(id, ip, port, host_id, cluster_id) values "
                + "(8000, 'h1', 2881, 8000, 8000), (8001, 'h2', 2881, 8001, 8000)");
        int id = 8000;
        // plan_stat is off globally, so switching leaves it out of the task context
        for (SqlCollectPipelineType type : SqlCollectPipelineType.values()) {
            jdbc.update("insert into ob_agent_collection_config_history(id, collection_name, enable_collect, update_time)"
                    + " values (?, ?, ?, timestamp with time zone '2024-01-02 00:00:00+00')", id++, type.getTaskName(),
                    type != SqlCollectPipelineType.PLAN_STAT);
        }
        // an older global row of higher id is not the latest
        jdbc.update("insert into ob_agent_collection_config_history(id, collection_name, enable_collect, update_time)"
                + " values (8099, 'sql_audit', false, timestamp with time zone '2024-01-01 00:00:00+00')");
        agents.getModuleStates().remove(8000L);
        agents.getModuleStates().remove(8001L);
    }

    @Test
    void switchesCollectionOffAndOn() throws Exception {
        ClusterCollectionSwitchParam param = new ClusterCollectionSwitchParam();
        param.setClusterId(8000L);
        runToSuccess(param);
        assertThat(service.getCurrentClusterSwitchEvent(8000).getSwitchOn()).isFalse();
        assertThat(jdbc.queryForList("select disable_collect_expr from ob_cluster_collection_config_history"
                + " where ob_cluster_id = 8000", String.class)).hasSize(5).containsOnly("z1;z2");
        assertThat(agents.getModuleStates().get(8001L)).hasSize(6).doesNotContainValue(true);

        param.setEnableCollection(true);
        runToSuccess(param);
        CollectionSwitchEvent event = service.getCurrentClusterSwitchEvent(8000);
        assertThat(event.getSwitchOn()).isTrue();
        assertThat(event.getSessionEventSwitchOn()).isFalse();
        assertThat(service.getLatestClusterCollectionConfig(8000, "j8").getClusterCollectionConfigList())
                .extracting(c -> c.getDisableCollectExpr()).containsExactly("", "", "ALL", "", "", "");
        for (long host : new long[] {8000, 8001}) {
            assertThat(agents.getModuleStates().get(host)).hasSize(6)
                    .containsEntry(SqlCollectPipelineType.SQL_AUDIT.getStatusName(), true)
                    .containsEntry(SqlCollectPipelineType.PLAN_STAT.getStatusName(), false)
                    .containsEntry(SqlCollectPipelineType.SESSION_EVENT.getStatusName(), false)
                    .containsEntry(SqlCollectPipelineType.SLOW_SQL.getStatusName(), true);
        }
        assertThat(service.listCollectionSwitchOffIntervalLimit3(8000, null, null).getOffIntervalList()).hasSize(1);
    }

    @Test
    void kindHistoryIsReadInTimeOrder() {
        String sql = "insert into host_agent_config_properties_change_history values (?, 8000, 'OBCLUSTER', ?, '', ?, ?)";
        String name = ParameterType.getCollection(ParameterType.SQL_AUDIT);
        jdbc.update(sql, 8000, name, "inactive", "2024-01-01 10:00:00+00");
        jdbc.update(sql, 8001, name, "active", "2024-01-01 10:20:00+00");
        jdbc.update(sql, 8002, name, "inactive", "2024-01-01 09:00:00+00");
        jdbc.update(sql, 8003, "other", "inactive", "2024-01-01 08:00:00+00");
        assertThat(service.listCollectionSwitchOffIntervalByKindLimit3(8000, ParameterType.SQL_AUDIT, null, null)
                .getOffIntervalList()).singleElement().satisfies(i -> {
                    assertThat(i.start).isEqualTo(Instant.parse("2024-01-01T09:00:00Z"));
                    assertThat(i.end).isEqualTo(Instant.parse("2024-01-01T10:20:00Z"));
                });
        assertThat(service.listCollectionSwitchEventHistory(8000, null, null, Pageable.unpaged()).getContent())
                .extracting(CollectionSwitchEvent::getSwitchOn).containsExactly(false, true, false);
    }

    private void runToSuccess(ClusterCollectionSwitchParam param) throws InterruptedException {
        long id = service.modifyClusterCollectionSwitch(param).getId();
        String state = "RUNNING";
        for (int i = 0; i < 100 && state.equals("RUNNING"); i++) {
            Thread.sleep(100);
            state = jdbc.queryForObject("select state from task_instance where id = ?", String.class, id);
        }
        assertThat(state).isEqualTo("SUCCESSFUL");
    }
}
