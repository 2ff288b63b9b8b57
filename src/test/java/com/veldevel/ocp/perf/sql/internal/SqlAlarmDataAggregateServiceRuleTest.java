/*
 * Unit test of SqlAlarmDataAggregateService, wired by hand with mocked access objects and real
 * config properties that have slow-SQL alarms enabled. It checks that a disabled alarm touches
 * neither access object, and how the scan window is chosen from the last run time.
 */
package com.veldevel.ocp.perf.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.perf.sql.SqlPerfConfigProperties;
import com.veldevel.ocp.perf.sql.access.SqlAlarmDataAggregateAccess;
import com.veldevel.ocp.perf.sql.diag.access.OcpPerfSqlDiagnosisTaskAccess;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class SqlAlarmDataAggregateServiceRuleTest {

    private final SqlAlarmDataAggregateService service = new SqlAlarmDataAggregateService();

    private final OcpPerfSqlDiagnosisTaskAccess tasks = mock(OcpPerfSqlDiagnosisTaskAccess.class);

    SqlAlarmDataAggregateServiceRuleTest() {
        service.ocpPerfSqlDiagnosisTaskDao = tasks;
        service.sqlAlarmDataAggregateDao = mock(SqlAlarmDataAggregateAccess.class);
        service.sqlPerfConfigProperties = new SqlPerfConfigProperties();
        service.sqlPerfConfigProperties.setEnableSlowSqlAlarm(true);
    }

    @Test
    void disabledAlarmDoesNothing() {
        service.sqlPerfConfigProperties.setEnableSlowSqlAlarm(false);
        service.collect(5001L, 5002L);
        verifyNoInteractions(tasks, service.sqlAlarmDataAggregateDao);
    }

    @Test
    void scanWindowStartsAtLastRunButNoEarlierThan300SecondsAgo() {
        long nowUs = TimeUtils.toUs(Instant.now());
        long recentUs = nowUs - 100_000_000L;
        // The three calls return null (no earlier run), a run 1000 s ago and a run 100 s ago.
        when(tasks.getLastExecuteTime("SQL_ALARM_5001_5002")).thenReturn(null, nowUs - 1000_000_000L, recentUs);
        for (int i = 0; i < 2; i++) {
            Interval window = service.getScanTimeInterval(5001L, 5002L);
            // The first two cases clamp the start to about 300 s ago, with 10 s of slack for
            // elapsed time, and give a 60 s window.
            assertThat(TimeUtils.toUs(window.start) - nowUs).isBetween(-300_000_000L, -290_000_000L);
            assertThat(window.duration().getSeconds()).isEqualTo(60);
        }
        assertThat(TimeUtils.toUs(service.getScanTimeInterval(5001L, 5002L).start)).isEqualTo(recentUs);
        // Every call saves a task record, three in all.
        verify(tasks, times(3)).save(any());
    }
}
