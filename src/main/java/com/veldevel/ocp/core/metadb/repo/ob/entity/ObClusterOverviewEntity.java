package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.Immutable;

/**
 * Read-only view of a cluster row without its tenants, servers and zones.
 */
@Data
@Entity
@Immutable
@Table(name = "ob_cluster")
public class ObClusterOverviewEntity {

    @Id
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "ob_cluster_id")
    private Long obClusterId;
}
