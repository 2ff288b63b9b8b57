/*
 * The constructor copies the entities and derives the ids, names, version and mode from them once.
 * Query code can then read flat fields instead of walking the entities. obServerIds holds the
 * OB-side ids of the servers the queries cover.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * The cluster, tenant and servers one SQL stat query runs on, with the ids the monitor-database
 * queries need. With a server given it covers that server only, else all servers.
 */
@Data
public class SqlStatDataContext {
    public ObClusterEntity cluster;
    public ObTenantEntity tenant;
    public ObServerEntity server;
    public List<ObServerEntity> servers;
    /**
     * The derived fields are copies, so later changes to the cluster or tenant entity do not reach
     * them.
     */
    public Long clusterId;
    public Long tenantId;
    public String clusterName;
    public Long obClusterId;
    public Long obTenantId;
    public String obVersion;
    public TenantMode mode;
    public List<Long> obServerIds;
    public Long serverId;

    /**
     * Builds a context over all servers; server and serverId stay null.
     */
    public SqlStatDataContext(ObClusterEntity cluster, ObTenantEntity tenant, List<ObServerEntity> servers) {
        this(cluster, tenant, null, servers);
    }

    public SqlStatDataContext(ObClusterEntity cluster, ObTenantEntity tenant, ObServerEntity server,
            List<ObServerEntity> servers) {
        this.cluster = cluster;
        this.tenant = tenant;
        this.server = server;
        this.servers = servers;
        // cluster and tenant must not be null, because each line below dereferences them.
        this.clusterId = cluster.getId();
        this.tenantId = tenant.getId();
        this.clusterName = cluster.getName();
        this.obClusterId = cluster.getObClusterId();
        this.obTenantId = tenant.getObTenantId();
        this.obVersion = cluster.getObVersion();
        this.mode = tenant.getMode();
        // With a server, serverId and obServerIds come from that server alone, while servers is
        // still stored as given. For example, a server with OB id 7 gives the immutable list [7].
        if (server != null) {
            this.serverId = server.getId();
            this.obServerIds = Collections.singletonList(server.getObServerId());
        } else {
            // Without a server, servers must not be null. The result has one OB server id per
            // entry, in list order, and serverId stays null.
            this.obServerIds = servers.stream().map(ObServerEntity::getObServerId).collect(Collectors.toList());
        }
    }
}
