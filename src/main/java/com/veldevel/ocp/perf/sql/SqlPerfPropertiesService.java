/*
 * Per-cluster-and-tenant lookup of the split-query-range-by-roll-up-result setting.
 */
package com.veldevel.ocp.perf.sql;

public interface SqlPerfPropertiesService {

    boolean splitQueryRangeByRollUpResult(Long clusterId, Long tenantId);
}
