/*
 * Spring service that stores and reads aggregated SQL alarm data by forwarding each call unchanged
 * to SqlAlarmDataAggregateDao, with no validation, merging or caching.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.SqlAlarmDataAggregateAccess;
import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAlarmDataAggregateDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlAlarmDataAggregateDbAccess implements SqlAlarmDataAggregateAccess {

    @Autowired
    private SqlAlarmDataAggregateDao sqlAlarmDataAggregateDao;

    @Override
    public void batchSave(List<SqlAlarmDataAggregateEntity> list) {
        sqlAlarmDataAggregateDao.batchSave(list);
    }

    /**
     * Filters by cluster id and name, a start and end time, SQL type and a list of tenant ids, all
     * passed through to the DAO as given.
     */
    @Override
    public List<SqlAlarmDataAggregateEntity> query(Long clusterId, String clusterName, Long startTimeUs,
            Long endTimeUs, String sqlType, List<Long> tenantList) {
        return sqlAlarmDataAggregateDao.query(clusterId, clusterName, startTimeUs, endTimeUs, sqlType, tenantList);
    }
}
