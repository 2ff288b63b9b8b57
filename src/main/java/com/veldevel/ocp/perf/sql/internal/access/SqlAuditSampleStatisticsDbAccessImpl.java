package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.SqlAuditSampleStatisticsAccess;
import com.veldevel.ocp.perf.sql.entity.SeriesCount;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditSampleStatisticsDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Delegates directly to a single statistics DAO, with no merging across DAOs.
 */
@Service
public class SqlAuditSampleStatisticsDbAccessImpl implements SqlAuditSampleStatisticsAccess {

    /**
     * The field name refers to the statistics DAO, not to the sample DAOs.
     */
    @Autowired
    private SqlAuditSampleStatisticsDao sqlAuditSampleDao;

    public void deleteAll() {
        sqlAuditSampleDao.deleteAll();
    }

    @Override
    public List<SeriesCount> clusterSlowSqlTendency(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName) {
        return sqlAuditSampleDao.clusterSlowSqlTendency(startTimeUs, endTimeUs, obClusterId, clusterName);
    }
}
