/*
 * JPA mapping of task_instance, one row per submitted task run; TaskInstanceManager saves it as
 * RUNNING at submit and updates its state and end time when the run finishes.
 */
package com.veldevel.ocp.core.metadb.repo.task.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "task_instance")
public class TaskInstanceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * A TaskState name.
     */
    private String state;

    /**
     * MANUAL or SCHEDULE.
     */
    private String type;

    private OffsetDateTime createTime;

    /**
     * Set to the same instant as createTime when the task is submitted.
     */
    private OffsetDateTime startTime;

    private OffsetDateTime endTime;
}
