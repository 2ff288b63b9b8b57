/*
 * A count keyed by cluster, tenant, SQL type and start time, as a plain @Data bean without a
 * builder.
 */
package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class SqlAlarmMetricInfo {

    private Long clusterId;

    private Long tenantId;

    private String sqlType;

    private OffsetDateTime startTime;

    private Long count;
}
