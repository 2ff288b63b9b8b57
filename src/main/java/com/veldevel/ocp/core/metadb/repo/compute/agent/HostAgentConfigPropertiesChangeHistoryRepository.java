package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.parameter.ServiceType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HostAgentConfigPropertiesChangeHistoryRepository
        extends JpaRepository<HostAgentConfigPropertiesChangeHistoryEntity, Long> {

    List<HostAgentConfigPropertiesChangeHistoryEntity> findByServiceIdAndServiceTypeAndName(Long serviceId,
            ServiceType serviceType, String name);
}
