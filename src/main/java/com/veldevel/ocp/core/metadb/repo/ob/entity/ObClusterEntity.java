/*
 * JPA mapping of ob_cluster that loads the cluster's tenants, servers and zones together with it.
 * Each list is loaded by its own extra select, so reading one cluster runs several queries.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Data;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A managed OB cluster with its tenants, servers and zones.
 */
@Data
@Entity
@Table(name = "ob_cluster")
public class ObClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "ob_cluster_id")
    private Long obClusterId;

    /**
     * Stored as the ObClusterStatus constant name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private ObClusterStatus status;

    @Column(name = "ob_version")
    private String obVersion;

    /**
     * The tenant side owns this link: ObTenantEntity.obCluster holds the cluster_id join column,
     * so editing this list alone writes nothing to tenant rows.
     */
    @OneToMany(mappedBy = "obCluster", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private List<ObTenantEntity> tenants;

    /**
     * Joined through the cluster_id column of ob_server; ObServerEntity has no reference back to
     * the cluster.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "cluster_id")
    @Fetch(FetchMode.SELECT)
    private List<ObServerEntity> servers;

    /**
     * Joined through the cluster_id column of ob_zone, the same way as the servers.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "cluster_id")
    @Fetch(FetchMode.SELECT)
    private List<ObZoneEntity> zones;
}
