package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.SqlAlarmDataAggregateAccess;
import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SqlAlarmDataAggregateDbAccess implements SqlAlarmDataAggregateAccess {

    @Override
    public void batchSave(List<SqlAlarmDataAggregateEntity> list) {

    }

    @Override
    public List<SqlAlarmDataAggregateEntity> query(Long clusterId, String clusterName, Long startTimeUs,
            Long endTimeUs, String sqlType, List<Long> tenantList) {
        return null;
    }
}
