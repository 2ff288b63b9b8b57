package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.engine.constants.TaskState;

import lombok.Builder;
import lombok.Data;

/**
 * A submitted task run, as recorded in task_instance.
 */
@Data
@Builder
public class TaskInstance {

    private Long id;

    private String name;

    /**
     * Current state of the run, one of the TaskState values.
     */
    private TaskState state;
}
