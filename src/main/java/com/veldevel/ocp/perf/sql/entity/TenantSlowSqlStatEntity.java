/*
 * Per-tenant slow SQL count, which SqlStatMapper.accumulate merges by summing count.
 */
package com.veldevel.ocp.perf.sql.entity;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class TenantSlowSqlStatEntity extends TenantStatCounter {

    public TenantSlowSqlStatEntity(Long obClusterId, String clusterName, Long obTenantId, Long count) {
        super(obClusterId, clusterName, obTenantId, count);
    }

    /**
     * Cluster id, cluster name and tenant id without count, so all rows of one tenant share this
     * key when grouped.
     */
    public List<Object> getTenantKey() {
        return Arrays.asList(getObClusterId(), getClusterName(), getObTenantId());
    }
}
