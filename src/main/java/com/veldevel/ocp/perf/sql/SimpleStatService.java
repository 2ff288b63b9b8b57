/*
 * Gives SQL statistic summaries over a time window, either per cluster for a list of clusters or
 * per tenant within one cluster. Either can be limited to user SQL or to anomaly SQL.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.model.ObClusterStat;
import com.veldevel.ocp.perf.sql.model.ObTenantStat;

import java.time.OffsetDateTime;
import java.util.List;

public interface SimpleStatService {

    List<ObClusterStat> getClusterStat(OffsetDateTime startTime, OffsetDateTime endTime, Boolean onlyUserSql,
            Boolean onlyAnomalySql, List<Long> clusterIds);

    List<ObTenantStat> getTenantStat(OffsetDateTime startTime, OffsetDateTime endTime, Long clusterId,
            Boolean onlyUserSql, Boolean onlyAnomalySql);
}
