/*
 * Per-tenant anomaly SQL count returned by SqlDiagnosisAccess; all of its state lives in
 * TenantStatCounter.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class TenantAnomalySqlStatEntity extends TenantStatCounter {

    /**
     * Passes all four values through unchanged to the parent.
     */
    public TenantAnomalySqlStatEntity(Long obClusterId, String clusterName, Long obTenantId, Long count) {
        super(obClusterId, clusterName, obTenantId, count);
    }
}
