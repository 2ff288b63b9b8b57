/*
 * Besides standard JPA CRUD on change-history rows, it finds the changes of one config name for
 * one service; the query binds its parameters by position: ?1 service id, ?2 service type, ?3
 * config name.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.parameter.ServiceType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface HostAgentConfigPropertiesChangeHistoryRepository
        extends JpaRepository<HostAgentConfigPropertiesChangeHistoryEntity, Long> {

    /**
     * The rows in the order they were written.
     */
    @Query("SELECT h FROM HostAgentConfigPropertiesChangeHistoryEntity h WHERE h.serviceId = ?1"
            + " AND h.serviceType = ?2 AND h.name = ?3 ORDER BY h.id")
    List<HostAgentConfigPropertiesChangeHistoryEntity> findByServiceIdAndServiceTypeAndName(Long serviceId,
            ServiceType serviceType, String name);
}
