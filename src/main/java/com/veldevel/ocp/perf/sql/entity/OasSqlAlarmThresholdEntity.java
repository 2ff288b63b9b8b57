/*
 * An alarm threshold for one SQL alarm type of one tenant.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;

@Data
public class OasSqlAlarmThresholdEntity {

    private Long clusterId;

    private Long tenantId;

    private String sqlAlarmType;

    private Long threshold;
}
