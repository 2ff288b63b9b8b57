/*
 * Wraps the OB cluster repository for three lookups: all clusters, one cluster by id, and one
 * cluster by name together with OB cluster id. The lookup by id throws when nothing is found. The
 * lookups by name return an Optional or null.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClusterDaoManager {

    @Autowired
    private ObClusterRepository obClusterRepository;

    public List<ObClusterEntity> allCluster() {
        return obClusterRepository.findAll();
    }

    /**
     * Throws NotFoundException when no cluster has this id.
     */
    public ObClusterEntity nullSafeGetCluster(Long clusterId) {
        // The NotFoundException carries the requested clusterId as its argument.
        return obClusterRepository.findById(clusterId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CLUSTER_ID_NOT_FOUND, clusterId));
    }

    /**
     * Both the name and the OB cluster id must match the same row.
     */
    public Optional<ObClusterEntity> getByNameAndObClusterId(String name, Long obClusterId) {
        return obClusterRepository.findByNameAndObClusterId(name, obClusterId);
    }

    /**
     * Returns null instead of throwing when nothing matches, so callers must check the result
     * before using it.
     */
    public ObClusterEntity nullSafeGetByNameAndObClusterId(String name, Long obClusterId) {
        return getByNameAndObClusterId(name, obClusterId).orElse(null);
    }
}
