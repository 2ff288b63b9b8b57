/*
 * JPA mapping of host_agent_config_properties_change_history: one row per recorded change of a
 * named config value, holding the value before and after the change and when it was made.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.parameter.ServiceType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * One change of a host agent config value of a service.
 */
@Data
@Entity
@Table(name = "host_agent_config_properties_change_history")
public class HostAgentConfigPropertiesChangeHistoryEntity {

    /**
     * The database assigns the id on insert, and the repository sorts a service's history by this
     * id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "service_id")
    private Long serviceId;

    /**
     * Stored as the constant name, so renaming a ServiceType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "service_type")
    private ServiceType serviceType;

    @Column(name = "name")
    private String name;

    @Column(name = "previous_value")
    private String previousValue;

    /**
     * Together with previousValue, this lets a reader follow one config name step by step through
     * its rows.
     */
    @Column(name = "current_value")
    private String currentValue;

    @Column(name = "update_time")
    private OffsetDateTime updateTime;
}
