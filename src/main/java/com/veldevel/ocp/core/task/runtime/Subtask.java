package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.Context;

/**
 * One step of a task template.
 */
public interface Subtask {

    String getName();

    /**
     * Default timeout of one run of this step.
     */
    int getDefaultTimeout();

    Context run(Context context);

    Context rollback(Context context);

    void cancel();
}
