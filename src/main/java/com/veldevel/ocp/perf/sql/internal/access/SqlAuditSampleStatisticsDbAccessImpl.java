/*
 * Exposes slow SQL statistics through a single statistics DAO, passing each call straight through
 * with no merging or post-processing.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.SqlAuditSampleStatisticsAccess;
import com.veldevel.ocp.perf.sql.entity.SeriesCount;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditSampleStatisticsDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlAuditSampleStatisticsDbAccessImpl implements SqlAuditSampleStatisticsAccess {

    @Autowired
    private SqlAuditSampleStatisticsDao sqlAuditSampleStatisticsDao;

    public void deleteAll() {
        sqlAuditSampleStatisticsDao.deleteAll();
    }

    /**
     * Returns the DAO's slow-SQL series for one cluster and time window exactly as the DAO
     * produced it.
     */
    @Override
    public List<SeriesCount> clusterSlowSqlTendency(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName) {
        return sqlAuditSampleStatisticsDao.clusterSlowSqlTendency(startTimeUs, endTimeUs, obClusterId, clusterName);
    }
}
