/*
 * JPA mapping of ob_server: one server of a cluster, reached by ip and port, with the host it runs
 * on and the cluster row it belongs to.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "ob_server")
public class ObServerEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "ob_server_id")
    private Long obServerId;

    @Column(name = "ip")
    private String ip;

    @Column(name = "port")
    private Integer port;

    @Column(name = "host_id")
    private Long hostId;

    /**
     * The same column ObClusterEntity.servers joins on.
     */
    @Column(name = "cluster_id")
    private Long clusterId;
}
