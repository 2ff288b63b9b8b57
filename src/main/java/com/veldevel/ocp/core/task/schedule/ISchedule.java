package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.runtime.Template;

/**
 * A task the {@link ScheduleRunner} submits by itself whenever it is ready.
 */
public interface ISchedule {

    Template getTemplate();

    Argument getArgument();

    boolean isSingleton();

    /**
     * Checked at every tick; true makes the runner submit the template that tick.
     */
    boolean ready();

    /**
     * Defaults to the simple class name, which the runner logs.
     */
    default String getName() {
        return getClass().getSimpleName();
    }
}
