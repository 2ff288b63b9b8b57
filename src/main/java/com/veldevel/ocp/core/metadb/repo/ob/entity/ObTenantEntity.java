/*
 * JPA mapping of ob_tenant: one tenant of a cluster, with its name, OB tenant id, compatibility
 * mode and owning cluster.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Entity
@Table(name = "ob_tenant")
public class ObTenantEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "ob_tenant_id")
    private Long obTenantId;

    @Enumerated(EnumType.STRING)
    @Column(name = "mode")
    private TenantMode mode;

    /**
     * Read-only copy of the join column: inserts and updates take cluster_id from obCluster, so
     * setting this field alone changes nothing in the table.
     */
    @Column(name = "cluster_id", insertable = false, updatable = false)
    private Long clusterId;

    /**
     * Left out of toString, equals and hashCode, because the cluster's tenants list points back
     * here and those methods would recurse without end.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "cluster_id")
    private ObClusterEntity obCluster;
}
