/*
 * Holds cluster and tenant keys, a start and end time, a limit, an offset and a timeout. Lombok
 * builds the accessors, the builder and both constructors, and unset fields stay null.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PUBLIC)
public class QueryHighRiskSqlAuditStatParam {

    Long obClusterId;

    String clusterName;

    Long obTenantId;

    Long startTimeUs;

    Long endTimeUs;

    Integer limit;

    Integer offset;

    Integer timeout;
}
