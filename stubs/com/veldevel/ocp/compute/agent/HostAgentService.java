// Stand-in for the host agents (real agents cannot be had here): it records each collect module
// change as the agents do, in the config change history of each cluster with a server on the host.
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.core.constant.parameter.PipelineStatus;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeHistoryEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeHistoryRepository;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HostAgentService {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private HostAgentConfigPropertiesChangeHistoryRepository changeHistoryRepository;

    public void activeCollectModule(Long hostId, List<String> modules) {
        setModules(hostId, modules, PipelineStatus.ACTIVE);
    }

    public void inactiveCollectModule(Long hostId, List<String> modules) {
        setModules(hostId, modules, PipelineStatus.INACTIVE);
    }

    /**
     * A row is written only when the value differs from the cluster's last one, so a cluster on
     * several hosts gets one row per switch; its previous value is then the other status.
     */
    private synchronized void setModules(Long hostId, List<String> modules, PipelineStatus status) {
        List<Long> clusterIds = jdbcTemplate.queryForList(
                "SELECT DISTINCT cluster_id FROM ob_server WHERE host_id = ?", Long.class, hostId);
        for (Long clusterId : clusterIds) {
            for (String module : modules) {
                List<HostAgentConfigPropertiesChangeHistoryEntity> history = changeHistoryRepository
                        .findByServiceIdAndServiceTypeAndName(clusterId, ServiceType.OBCLUSTER, module);
                String last = history.isEmpty() ? null : history.get(history.size() - 1).getCurrentValue();
                if (status.getStatus().equals(last)) {
                    continue;
                }
                PipelineStatus previous = status == PipelineStatus.ACTIVE ? PipelineStatus.INACTIVE
                        : PipelineStatus.ACTIVE;
                HostAgentConfigPropertiesChangeHistoryEntity change =
                        new HostAgentConfigPropertiesChangeHistoryEntity();
                change.setServiceId(clusterId);
                change.setServiceType(ServiceType.OBCLUSTER);
                change.setName(module);
                change.setPreviousValue(previous.getStatus());
                change.setCurrentValue(status.getStatus());
                change.setUpdateTime(OffsetDateTime.now());
                changeHistoryRepository.save(change);
            }
        }
        log.info("Host {} collect modules {} set {}", hostId, modules, status.getStatus());
    }
}
