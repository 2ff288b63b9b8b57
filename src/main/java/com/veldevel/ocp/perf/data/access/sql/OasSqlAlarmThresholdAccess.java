/*
 * Reads, in one batch, the SQL alarm threshold rows of one cluster and alarm type for a list of
 * tenants.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.OasSqlAlarmThresholdEntity;

import java.util.List;

public interface OasSqlAlarmThresholdAccess {

    List<OasSqlAlarmThresholdEntity> batchQuery(Long clusterId, String sqlAlarmType, List<Long> tenantList);
}
