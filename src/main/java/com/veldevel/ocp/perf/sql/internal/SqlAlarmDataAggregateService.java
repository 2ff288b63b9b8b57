/*
 * Collects slow SQL alarm aggregates for one cluster and tenant. Each collect call first works out
 * the next scan window from the last recorded run and saves that window as a successful task run.
 * It then asks every SqlAlarmDataCollector bean for rows in the window and batch-saves any it
 * gets. The window starts where the last run is recorded, but no earlier than 300 seconds before
 * now, and it always spans 60 seconds. The collector list is filled once in init, so collect must
 * not run before it.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.perf.sql.SqlPerfConfigProperties;
import com.veldevel.ocp.perf.sql.access.SqlAlarmDataAggregateAccess;
import com.veldevel.ocp.perf.sql.alarm.SqlAlarmDataCollector;
import com.veldevel.ocp.perf.sql.diag.access.OcpPerfSqlDiagnosisTaskAccess;
import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;
import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class SqlAlarmDataAggregateService {

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    public SqlAlarmDataAggregateAccess sqlAlarmDataAggregateDao;

    @Autowired
    public SqlPerfConfigProperties sqlPerfConfigProperties;

    @Autowired
    OcpPerfSqlDiagnosisTaskAccess ocpPerfSqlDiagnosisTaskDao;

    /**
     * Null until init runs after injection.
     */
    private Collection<SqlAlarmDataCollector> sqlAlarmCollectors;

    private static final String SQL_ALARM_TASK_PREFIX = "SQL_ALARM";

    private static final Long MAX_TASK_INTERVAL_SEC = 300L; //SqlAlarm支持的最大间隔时间

    /**
     * Resolved once when the class loads, and stored as the executor of each saved task record.
     */
    private static final String HOST_IP = HostUtils.getLocalIp();


    /**
     * Length of every scan window, in seconds.
     */
    private static final Long TIME_INTERVAL_SEC = 60L;

    /**
     * Microseconds per second, used to turn the second constants into microsecond offsets.
     */
    private static final Long US_TO_SEC = 1000000L;

    @PostConstruct
    public void init() {
        // Takes the beans of this type present at post-construct time. Beans registered later are
        // not picked up.
        sqlAlarmCollectors = applicationContext.getBeansOfType(SqlAlarmDataCollector.class).values();
    }


    public void collect(Long clusterId, Long tenantId) {

        // Returns before the window is computed, so no task record is saved when alarms are off.
        if (!sqlPerfConfigProperties.enableSlowSqlAlarm(clusterId, tenantId)) {
            log.info("SqlAlarmDataAggregate is not enabled:{}-{}", clusterId, tenantId);
            return;
        }

        // The window is saved as SUCCESS inside this call, before any collector runs.
        Interval collectTimeInterval = getScanTimeInterval(clusterId, tenantId);

        log.info("getSqlAlarmCollectors:{}", sqlAlarmCollectors);
        sqlAlarmCollectors.forEach(s -> {
            List<SqlAlarmDataAggregateEntity> res = s.collect(clusterId, tenantId, collectTimeInterval);

            for (SqlAlarmDataAggregateEntity entity : res) {
                log.info("getSlowSQLEntity:{}-{}-{}-{}-{}",
                        entity.getClusterName(),
                        entity.getObTenantId(),
                        entity.getStartTimeUs(),
                        entity.getEndTimeUs(),
                        entity.getCount());
            }
            // Only non-empty results are saved. An empty or null list from a collector writes
            // nothing.
            if (!CollectionUtils.isEmpty(res)) {
                sqlAlarmDataAggregateDao.batchSave(res);
            }
        });


    }

    public Interval getScanTimeInterval(Long clusterId, Long tenantId) {

        // The task name is per cluster and tenant, for example SQL_ALARM_12_1003.
        String taskName = String.format(SQL_ALARM_TASK_PREFIX + "_%s_%s", clusterId, tenantId);

        Long currentTimeUs = TimeUtils.toUs(OffsetDateTime.now().toInstant());

        Long queryTimeUs = ocpPerfSqlDiagnosisTaskDao.getLastExecuteTime(taskName);

        Long lastScanTimeUs;
        // Null or zero means no usable previous run, so scanning starts the full 300 seconds back.
        if (queryTimeUs == null || queryTimeUs == 0) {
            lastScanTimeUs = currentTimeUs - (MAX_TASK_INTERVAL_SEC * US_TO_SEC);
        } else {
            lastScanTimeUs = queryTimeUs;
        }

        log.info("taskName:" + taskName + "currentTimeUs:" + currentTimeUs);
        Long startTimeUs = lastScanTimeUs;

        // Clamps a stale start. For example, a last scan 600 seconds ago is moved up to 300
        // seconds before now.
        if ((currentTimeUs - startTimeUs) > (MAX_TASK_INTERVAL_SEC * US_TO_SEC)) {
            startTimeUs = currentTimeUs - (MAX_TASK_INTERVAL_SEC * US_TO_SEC);
        }

        // The end is a fixed 60 seconds after the start and may lie before now. For example, a
        // start 300 seconds back gives an end 240 seconds back.
        Long endTimeUs = startTimeUs + (TIME_INTERVAL_SEC * US_TO_SEC);

        log.info("taskName:{},diagnosisStartTimeUs:{},diagnosisStartEndTimeUs:{}", taskName, startTimeUs,
                endTimeUs);
        Interval scanIntervalTime = Interval.ofEpochMicro(startTimeUs, endTimeUs);
        saveTaskExecuteState(taskName, scanIntervalTime, ObPerfTaskStatus.SUCCESS);

        return scanIntervalTime;
    }


    /**
     * Records the window bounds in microseconds, the given status and this host's IP under the
     * task name.
     */
    private void saveTaskExecuteState(String taskName, Interval scanTimeIntervals,
                                      ObPerfTaskStatus taskStatus) {
        OcpPerfSqlDiagnosisTaskEntity ocpPerfSqlDiagnosisTaskEntity =
                OcpPerfSqlDiagnosisTaskEntity.builder()
                        .taskName(taskName)
                        .beginIntervalTime(TimeUtils.toUs(scanTimeIntervals.start))
                        .endIntervalTime(TimeUtils.toUs(scanTimeIntervals.end))
                        .status(taskStatus)
                        .executor(HOST_IP)
                        .build();
        ocpPerfSqlDiagnosisTaskDao.save(ocpPerfSqlDiagnosisTaskEntity);
    }

}
