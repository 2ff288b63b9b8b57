/*
 * JPA access to task_instance rows. It finds the newest row of a name in a state, by highest id,
 * and every row in a state, which TaskInstanceManager uses at startup to fail the tasks left
 * RUNNING.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TaskInstanceRepository extends JpaRepository<TaskInstanceEntity, Long> {

    TaskInstanceEntity findFirstByNameAndStateOrderByIdDesc(String name, String state);

    List<TaskInstanceEntity> findByState(String state);

    /**
     * The newest task instance of the name in the state, or null.
     */
    default TaskInstanceEntity getLastByNameState(String name, String state) {
        return findFirstByNameAndStateOrderByIdDesc(name, state);
    }
}
