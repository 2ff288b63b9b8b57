/*
 * Returns a series of slow SQL counts for one cluster within a time window.
 */
package com.veldevel.ocp.perf.sql.access;

import com.veldevel.ocp.perf.sql.entity.SeriesCount;

import java.util.List;

public interface SqlAuditSampleStatisticsAccess {

    List<SeriesCount> clusterSlowSqlTendency(Long startTimeUs, Long endTimeUs, Long obClusterId, String clusterName);
}
