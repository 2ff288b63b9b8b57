/*
 * Runs task templates in the background and keeps their task_instance rows current. A submit saves
 * a RUNNING row, hands the run to the applicationTaskExecutor and returns at once. The run walks
 * the template steps in order: a plain step passes the Context it returns on to the next step, and
 * a keyed step runs its subtask once per item of the list under its key. The end state is saved
 * last. At startup, rows still RUNNING are closed as FAILED.
 */
package com.veldevel.ocp.core.task.engine.manager;

import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.Template;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.Executor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Records each submitted task in task_instance and runs its subtasks in order on the task
 * executor; the record ends SUCCESSFUL, or FAILED when a subtask throws.
 */
@Slf4j
@Service
public class TaskInstanceManager {

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    /**
     * Every submitted run goes to this one shared executor; how many run at once depends on how it
     * is configured.
     */
    @Autowired
    @Qualifier("applicationTaskExecutor")
    private Executor executor;

    /**
     * A task still RUNNING at start was cut off when the program stopped: it ends FAILED, so that a
     * schedule waiting for it runs again.
     */
    @PostConstruct
    public void failInterruptedTasks() {
        // Each row is saved as soon as it is changed; an exception here propagates, and then the
        // bean, and with it the application context, fails to start.
        for (TaskInstanceEntity entity : taskInstanceRepository.findByState(TaskState.RUNNING.name())) {
            log.info("Task {} (id={}) was cut off by a stop, it ends FAILED", entity.getName(), entity.getId());
            entity.setState(TaskState.FAILED.name());
            entity.setEndTime(OffsetDateTime.now());
            taskInstanceRepository.save(entity);
        }
    }

    /**
     * The two submit methods differ only in the type text stored on the row: MANUAL or SCHEDULE.
     */
    public TaskInstance submitManualTask(Template template, Context context) {
        return submit(template, context, "MANUAL");
    }

    public TaskInstance submitScheduleTask(Template template, Context context) {
        return submit(template, context, "SCHEDULE");
    }

    private TaskInstance submit(Template template, Context context, String type) {
        OffsetDateTime now = OffsetDateTime.now();
        TaskInstanceEntity entity = new TaskInstanceEntity();
        entity.setName(template.getName());
        entity.setState(TaskState.RUNNING.name());
        entity.setType(type);
        entity.setCreateTime(now);
        entity.setStartTime(now);
        // Saved before the run is handed over, so the row and its generated id exist before the
        // run can update them; the returned instance is a snapshot and stays RUNNING.
        TaskInstanceEntity saved = taskInstanceRepository.save(entity);
        TaskInstance instance = TaskInstance.builder().id(saved.getId()).name(saved.getName())
                .state(TaskState.RUNNING).build();
        executor.execute(() -> run(saved, template, context));
        return instance;
    }

    /**
     * The cast of a keyed step's value is unchecked; a value that is not a list of strings throws
     * in the for header, outside the inner try, and fails the whole run.
     */
    @SuppressWarnings("unchecked")
    private void run(TaskInstanceEntity entity, Template template, Context context) {
        log.info("Task {} (id={}) started", entity.getName(), entity.getId());
        // Starts as SUCCESSFUL and only ever changes to FAILED, so one failing item or step
        // decides the end state.
        TaskState state = TaskState.SUCCESSFUL;
        try {
            for (Template.Step step : template.getSteps()) {
                if (step.getParallelKey() == null) {
                    // A plain step may return a new Context, and the later steps see it, so the
                    // order of steps matters.
                    context = runSubtask(entity, step.getSubtask(), context);
                    continue;
                }
                // The items run one after another on this thread, each with a copy of the context
                // holding its item under the key; the contexts they return are dropped, and a
                // missing list throws a NullPointerException that the outer catch turns into
                // FAILED.
                String key = step.getParallelKey().getValue();
                // The runs of the values stand alone: a failing run fails the task but does not
                // stop the runs of the other values.
                for (String value : (List<String>) context.get(step.getParallelKey())) {
                    try {
                        runSubtask(entity, step.getSubtask(), context.withParallelValue(key, value));
                    } catch (RuntimeException e) {
                        log.error("Task {} (id={}) failed for {}", entity.getName(), entity.getId(), value, e);
                        state = TaskState.FAILED;
                    }
                }
            }
        } catch (Throwable e) {
            // Catching Throwable, Errors included, stops the remaining steps but still lets the
            // row be closed below instead of left RUNNING.
            log.error("Task {} (id={}) failed", entity.getName(), entity.getId(), e);
            state = TaskState.FAILED;
        }
        // Reached after success and after any caught failure alike; if this save throws, the
        // exception ends the executor thread's run and the row keeps its RUNNING state.
        entity.setState(state.name());
        entity.setEndTime(OffsetDateTime.now());
        taskInstanceRepository.save(entity);
        log.info("Task {} (id={}) ended {}", entity.getName(), entity.getId(), state);
    }

    /**
     * Logs the subtask with the context's parallel values, which are empty for a plain step unless
     * the starting context already had some, then returns the Context the subtask gives back.
     */
    private Context runSubtask(TaskInstanceEntity entity, Subtask subtask, Context context) {
        log.info("Task {} (id={}) runs subtask {} with parallel values {}", entity.getName(), entity.getId(),
                subtask.getName(), context.getParallelValues());
        return subtask.run(context);
    }
}
