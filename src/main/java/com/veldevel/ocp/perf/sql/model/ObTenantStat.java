/*
 * Builder-made per-tenant counts of slow and anomaly SQL, carrying both the tenant id and the
 * tenant name.
 */
package com.veldevel.ocp.perf.sql.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ObTenantStat {

    private Long tenantId;

    private String tenantName;

    private Long slowSqlCount;

    private Long anomalySqlCount;
}
