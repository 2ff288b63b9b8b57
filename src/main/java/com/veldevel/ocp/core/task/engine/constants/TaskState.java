/*
 * States a task_instance row goes through, stored by name as text.
 */
package com.veldevel.ocp.core.task.engine.constants;

public enum TaskState {
    RUNNING,
    SUCCESSFUL,
    FAILED
}
