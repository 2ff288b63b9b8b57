/*
 * Holds a stat level, cluster and tenant keys, a start and end time, a limit and a timeout. Lombok
 * adds accessors, a builder and both constructors.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Stat level, 0, 1 or 2, picks the table.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PUBLIC)
public class SqlAuditStatTestParam {

    Integer level;

    Long obClusterId;

    String clusterName;

    Long obTenantId;

    Long startTimeUs;

    Long endTimeUs;

    Integer limit;

    Integer timeout;
}
