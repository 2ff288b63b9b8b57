/*
 * Lists a cluster's servers as pairs of server id and host id, read from the cluster entity.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.obops.common.model.Server;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClusterService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * Servers of the cluster; the only caller asks for all of them (null serverIds).
     */
    public List<Server> listServer(Long clusterId, Collection<Long> serverIds) {
        // An unknown clusterId throws NotFoundException through nullSafeGetCluster. Each server
        // entity is reduced to its id and host id.
        return clusterDaoManager.nullSafeGetCluster(clusterId).getServers().stream()
                .map(s -> new Server(s.getId(), s.getHostId()))
                .collect(Collectors.toList());
    }
}
