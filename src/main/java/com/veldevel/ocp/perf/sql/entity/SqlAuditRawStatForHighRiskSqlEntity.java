/*
 * Execution count and elapsed time of one SQL in one database over [beginIntervalTime,
 * endIntervalTime]; fields are public for direct access.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PUBLIC)
public class SqlAuditRawStatForHighRiskSqlEntity {

    Long obClusterId;

    String clusterName;

    Long obTenantId;

    Long obDbId;

    String sqlId;

    Long beginIntervalTime;

    Long endIntervalTime;

    Long exec;

    Long elapsedTimeUs;
}
