/*
 * Registers the SQL parse task schedule as an ISchedule bean, so the ScheduleRunner finds it in
 * its injected list of schedules.
 */
package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.perf.sql.internal.SqlParseTaskSchedule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the schedules the {@link ScheduleRunner} runs.
 */
@Configuration
public class ScheduleConfiguration {

    @Bean
    public ISchedule sqlParseTaskSchedule() {
        return new SqlParseTaskSchedule();
    }
}
