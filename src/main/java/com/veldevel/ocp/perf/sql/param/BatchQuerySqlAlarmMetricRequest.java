/*
 * Carries a list of tenant ids; @Data adds its getter and setter.
 */
package com.veldevel.ocp.perf.sql.param;

import java.util.List;

import lombok.Data;

@Data
public class BatchQuerySqlAlarmMetricRequest {

    private List<Long> tenantList;
}
