/*
 * JPA access to cluster rows; the finder matches both the name and the OB cluster id, and is empty
 * when no row matches.
 */
package com.veldevel.ocp.core.metadb.repo.ob;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObClusterRepository extends JpaRepository<ObClusterEntity, Long> {

    Optional<ObClusterEntity> findByNameAndObClusterId(String name, Long obClusterId);
}
