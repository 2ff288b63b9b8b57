/*
 * Holds the stat level, cluster, tenant, server and database keys, a single sqlId beside the
 * sqlIds list, a time range, a limit and a timeout. Lombok adds accessors, a builder and both
 * constructors, and unset fields, the list included, stay null.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Stat level, 0, 1 or 2, picks the table; sqlIds is the SQL list of queryListForSqlList.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PUBLIC)
public class QuerySqlAuditRawStatList {

    Integer level;

    Long obClusterId;

    String clusterName;

    Long obTenantId;

    Long obServerId;

    Long obDbId;

    String sqlId;

    List<String> sqlIds;

    Long startTimeUs;

    Long endTimeUs;

    Integer limit;

    Integer timeout;
}
