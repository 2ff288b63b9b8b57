/*
 * Base of the per-tenant count rows; the shown subclasses add only their type and constructors.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A SQL count of one tenant.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantStatCounter {

    private Long obClusterId;

    private String clusterName;

    private Long obTenantId;

    /**
     * When SqlStatMapper merges two slow SQL rows, a null count here counts as absent.
     */
    private Long count;
}
