/*
 * Builds a SqlStatDataContext for a cluster, a tenant and an optional server, and resolves
 * database ids and names.
 */
package com.veldevel.ocp.perf.sql;

import jakarta.annotation.Nullable;

public interface SqlStatContextService {

    /**
     * serverId may be null.
     */
    SqlStatDataContext getContext(Long clusterId, Long tenantId, @Nullable Long serverId);

    Long getObDatabaseId(Long clusterId, Long tenantId, String dbName);

    String getDatabaseName(Long obClusterId, String clusterName, Long obTenantId, Long obDbId);

    Long getObDatabaseIdFromOb(Long clusterId, Long tenantId, String dbName);
}
