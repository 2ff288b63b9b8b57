/*
 * Holds cluster and tenant keys, a list of SQL ids, a start and end time, a limit and a timeout.
 * The list, like the other fields, is null until set.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;

import java.util.List;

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
public class QuerySqlTextListBySqlIds {

    Long obClusterId;

    String clusterName;

    Long obTenantId;

    List<String> sqlIds;

    Long startTimeUs;

    Long endTimeUs;

    Integer limit;

    Integer timeout;
}
