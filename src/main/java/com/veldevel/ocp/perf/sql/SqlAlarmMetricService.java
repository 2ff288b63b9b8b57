/*
 * Fetches a cluster's SQL metrics within a time window for one SQL alarm type. It applies extra
 * request filters and takes an isAlarm flag.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.model.SqlAlarmMetricInfo;
import com.veldevel.ocp.perf.sql.param.BatchQuerySqlAlarmMetricRequest;

import java.time.OffsetDateTime;
import java.util.List;

public interface SqlAlarmMetricService {

    List<SqlAlarmMetricInfo> getSqlMetricForAlarm(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
            String sqlAlarmType, BatchQuerySqlAlarmMetricRequest param, Boolean isAlarm);
}
