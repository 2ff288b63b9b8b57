/*
 * Integration test of the SQL collection switch service against the test database. Two clusters
 * with zones and servers are seeded in the id range 8000–8099. The first test switches cluster
 * 8000 off and then on through tasks and checks the config history, the host agent property
 * changes, and the event and off-interval reads. The second test writes property change rows out
 * of id order and checks that both reads go by time.
 */
package com.veldevel.ocp.perf.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;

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
    private JdbcTemplate jdbc;

    // Two clusters, no global config inserted: the schema's defaults collect every pipeline.
    @BeforeEach
    void load() {
        // Each entry names a table and its id column, so one "between 8000 and 8099" suffix clears
        // the rows a previous run left behind without touching other tests' data.
        for (String t : new String[] {"ob_cluster_collection_config_history where ob_cluster_id",
                "host_agent_config_properties_change_history where service_id", "ob_server where id",
                "ob_zone where id", "ob_cluster where id"}) {
            jdbc.update("delete from " + t + " between 8000 and 8099");
        }
        jdbc.update("insert into ob_cluster(id, name, ob_cluster_id) values (8000, 'j8', 8000), (8001, 'j8b', 8001)");
        // Both zones belong to cluster 8000; their names reappear below as the "z1;z2" disable
        // expression.
        jdbc.update("insert into ob_zone values (8000, 'z1', 8000), (8001, 'z2', 8000)");
        // Cluster 8000 gets two servers on hosts 8000 and 8001, and cluster 8001 gets one.
        jdbc.update("insert into ob_server(id, ip, port, host_id, cluster_id) values "
                + "(8000, 'h1', 2881, 8000, 8000), (8001, 'h2', 2881, 8001, 8000), (8002, 'h3', 2881, 8002, 8001)");
    }

    @Test
    void switchesCollectionOffAndOn() throws Exception {
        // Before any switch every pipeline's disable expression is empty, which the service
        // reports as collecting.
        assertThat(service.getLatestClusterCollectionConfig(8000, "j8").getClusterCollectionConfigList())
                .extracting(c -> c.getDisableCollectExpr()).containsOnly("");
        ClusterCollectionSwitchParam param = new ClusterCollectionSwitchParam();
        param.setClusterId(8000L);
        // enableCollection is left unset here, and the assertions below show that this switches
        // collection off.
        runToSuccess(param);
        assertThat(service.getCurrentClusterSwitchEvent(8000).getSwitchOn()).isFalse();
        // Switching off writes six cluster history rows, each disabling by the cluster's zone
        // names joined with ';'.
        assertThat(jdbc.queryForList("select disable_collect_expr from ob_cluster_collection_config_history"
                + " where ob_cluster_id = 8000", String.class)).hasSize(6).containsOnly("z1;z2");
        // plan_stat is on again for this cluster alone, so switching on leaves it out of the task context
        jdbc.update("insert into ob_cluster_collection_config_history(ob_cluster_id, ob_cluster_name, collection_name,"
                + " disable_collect_expr, update_time) values (8000, 'j8', 'plan_stat', '', current_timestamp)");

        param.setEnableCollection(true);
        runToSuccess(param);
        CollectionSwitchEvent event = service.getCurrentClusterSwitchEvent(8000);
        assertThat(event.getSwitchOn()).isTrue();
        assertThat(event.getSessionEventSwitchOn()).isFalse();
        assertThat(service.getLatestClusterCollectionConfig(8000, "j8").getClusterCollectionConfigList())
                .extracting(c -> c.getDisableCollectExpr()).containsOnly("");
        // each switch is one change of each module for the cluster on two hosts, none for the other cluster;
        // session events stay off without the extra diagnose property
        String last = "select current_value from host_agent_config_properties_change_history where service_id = 8000"
                + " and name = ? order by id desc limit 1";
        // For each pipeline the newest change row is checked. plan_stat still shows the "inactive"
        // value written by the off switch because the on task left it out.
        for (SqlCollectPipelineType type : SqlCollectPipelineType.values()) {
            assertThat(jdbc.queryForObject(last, String.class, type.getStatusName()))
                    .isEqualTo(type == SqlCollectPipelineType.PLAN_STAT
                            || type == SqlCollectPipelineType.SESSION_EVENT ? "inactive" : "active");
        }
        assertThat(jdbc.queryForList("select service_id from host_agent_config_properties_change_history"
                + " where service_id between 8000 and 8099", Long.class)).hasSize(10).containsOnly(8000L);
        // History is newest first: the on event, then the off event.
        assertThat(service.listCollectionSwitchEventHistory(8000, null, null, Pageable.unpaged()).getContent())
                .extracting(CollectionSwitchEvent::getSwitchOn).containsExactly(true, false);
        // The off and on switches pair into a single off interval.
        assertThat(service.listCollectionSwitchOffIntervalLimit3(8000, null, null).getOffIntervalList()).hasSize(1);
    }

    @Test
    void kindHistoryIsReadInTimeOrder() {
        // The ids do not follow the times: row 8002 is the earliest at 09:00, so only a time sort
        // puts it first.
        String sql = "insert into host_agent_config_properties_change_history values (?, 8000, 'OBCLUSTER', ?, '', ?, ?)";
        String name = ParameterType.getCollection(ParameterType.SQL_AUDIT);
        jdbc.update(sql, 8000, name, "inactive", "2024-01-01 10:00:00+00");
        jdbc.update(sql, 8001, name, "active", "2024-01-01 10:20:00+00");
        jdbc.update(sql, 8002, name, "inactive", "2024-01-01 09:00:00+00");
        // A row with another name must not affect the SQL_AUDIT kind.
        jdbc.update(sql, 8003, "other", "inactive", "2024-01-01 08:00:00+00");
        // Sorted by time the SQL_AUDIT rows are off at 09:00, off at 10:00 and on at 10:20. The
        // second off does not open a new interval, so there is one interval from 09:00 to 10:20.
        assertThat(service.listCollectionSwitchOffIntervalByKindLimit3(8000, ParameterType.SQL_AUDIT, null, null)
                .getOffIntervalList()).singleElement().satisfies(i -> {
                    assertThat(i.start).isEqualTo(Instant.parse("2024-01-01T09:00:00Z"));
                    assertThat(i.end).isEqualTo(Instant.parse("2024-01-01T10:20:00Z"));
                });
        assertThat(service.listCollectionSwitchEventHistory(8000, null, null, Pageable.unpaged()).getContent())
                .extracting(CollectionSwitchEvent::getSwitchOn).containsExactly(false, true, false);
    }

    /**
     * Submits the switch, polls its task_instance row for about ten seconds at most, and requires
     * it to end SUCCESSFUL.
     */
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
