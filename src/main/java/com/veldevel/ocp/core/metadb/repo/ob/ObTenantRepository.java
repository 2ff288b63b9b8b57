/*
 * JPA access to the tenant rows of a cluster, by cluster id alone or together with one tenant key.
 */
package com.veldevel.ocp.core.metadb.repo.ob;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObTenantRepository extends JpaRepository<ObTenantEntity, Long> {

    List<ObTenantEntity> findByClusterId(Long clusterId);

    /**
     * Matches the OB tenant id column, unlike findByClusterIdAndId, which matches the row id.
     */
    Optional<ObTenantEntity> findByClusterIdAndObTenantId(Long clusterId, Long obTenantId);

    Optional<ObTenantEntity> findByClusterIdAndId(Long clusterId, Long id);
}
