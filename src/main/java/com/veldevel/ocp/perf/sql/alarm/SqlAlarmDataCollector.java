package com.veldevel.ocp.perf.sql.alarm;

import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;

import java.util.List;

/**
 * One kind of SQL alarm data; every bean of this type is run by SqlAlarmDataAggregateService.
 */
public interface SqlAlarmDataCollector {

    /**
     * Returns this kind's aggregate rows for one tenant over the scan window.
     */
    List<SqlAlarmDataAggregateEntity> collect(Long clusterId, Long tenantId, Interval scanTimeInterval);
}
