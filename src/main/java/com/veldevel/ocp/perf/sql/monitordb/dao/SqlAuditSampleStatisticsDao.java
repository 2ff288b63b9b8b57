/*
 * Clears sample statistics and returns a slow-SQL count series for one cluster over a time range.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.SeriesCount;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SqlAuditSampleStatisticsDao {

    void deleteAll();

    /**
     * Time bounds come before the cluster id and name in this signature.
     */
    List<SeriesCount> clusterSlowSqlTendency(Long startTimeUs, Long endTimeUs, Long obClusterId, String clusterName);
}
