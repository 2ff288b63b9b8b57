/*
 * Contract for a cluster's statistics collection switch. It covers the history of switch events
 * and off intervals within a time window, the latest config and the current switch event, and
 * changing the switch, which returns a TaskInstance.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.perf.sql.entity.ObClusterCollectionConfigEntity;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchEvent;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchOffInterval;
import com.veldevel.ocp.perf.sql.model.ObStatCollectionConfigs;
import com.veldevel.ocp.perf.sql.param.ClusterCollectionSwitchParam;

import java.time.OffsetDateTime;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ObStatCollectionSwitchService {

    /**
     * Returns the cluster's switch events between startTime and endTime, one page at a time.
     */
    Page<CollectionSwitchEvent> listCollectionSwitchEventHistory(long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime, Pageable pageable);

    /**
     * Returns off intervals in the window across all kinds. The method below narrows them to one
     * parameter type.
     */
    CollectionSwitchOffInterval listCollectionSwitchOffIntervalLimit3(long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime);

    CollectionSwitchOffInterval listCollectionSwitchOffIntervalByKindLimit3(long clusterId,
            ParameterType parameterType, OffsetDateTime startTime, OffsetDateTime endTime);

    /**
     * Takes the OB cluster id and the cluster name together, the same pair the monitor-database
     * access methods take.
     */
    ObStatCollectionConfigs getLatestClusterCollectionConfig(long obClusterId, String clusterName);

    CollectionSwitchEvent getCurrentClusterSwitchEvent(long clusterId);

    /**
     * Applies the change through a task. Callers get a TaskInstance whose id, name and state they
     * can follow.
     */
    TaskInstance modifyClusterCollectionSwitch(ClusterCollectionSwitchParam modifyConfigParam);

    /**
     * Returns the global collection config entry for one cluster and task name.
     */
    ObClusterCollectionConfigEntity getGlobalCollectionConfig(long clusterId, String taskName);
}
