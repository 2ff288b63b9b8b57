/*
 * Polls every ISchedule bean on a fixed-delay timer. Each schedule that reports ready is handed to
 * the task instance manager, together with its template and a context built from its argument.
 */
package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * At every tick, submits each registered schedule that is ready.
 */
@Slf4j
@Component
public class ScheduleRunner {

    /**
     * Spring injects every ISchedule bean here, such as the one declared in ScheduleConfiguration.
     */
    @Autowired
    private List<ISchedule> schedules;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * With a fixed delay, the next tick starts one interval after the previous tick ends, so ticks
     * never overlap. Both values are read from properties.
     */
    @Scheduled(fixedDelayString = "${ocp.task.schedule.interval}",
            initialDelayString = "${ocp.task.schedule.initial-delay}")
    public void tick() {
        for (ISchedule schedule : schedules) {
            if (schedule.ready()) {
                log.info("Schedule {} is ready, submit it", schedule.getName());
                // A schedule that stays ready is submitted again at every tick.
                taskInstanceManager.submitScheduleTask(schedule.getTemplate(), schedule.getArgument().toContext());
            }
        }
    }
}
