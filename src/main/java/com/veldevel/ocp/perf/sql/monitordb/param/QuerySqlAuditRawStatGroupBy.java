package com.veldevel.ocp.perf.sql.monitordb.param;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Stat level, 0, 1 or 2, picks the table; sqlVersion 0 picks the plain queries, any other value the V2 ones.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PUBLIC)
public class QuerySqlAuditRawStatGroupBy {

    Integer level;

    Long obClusterId;

    String clusterName;

    Long obTenantId;

    Long obServerId;

    Long obDbId;

    String sqlId;

    Long startTimeUs;

    Long endTimeUs;

    Integer limit;

    /**
     * sqlVersion is a primitive int, so a builder or no-args instance that never sets it holds 0
     * and picks the plain queries.
     */
    int sqlVersion;

    Integer timeout;
}
