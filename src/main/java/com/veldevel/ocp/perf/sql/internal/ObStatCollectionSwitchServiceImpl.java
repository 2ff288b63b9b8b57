/*
 * Reports and changes the on/off state of SQL statistics collection for a cluster. Read paths turn
 * switch history into events or switched-off intervals, and read each pipeline's effective config
 * for current state. For effective config, the cluster's latest config row for a pipeline wins;
 * without one, the latest global row is rebuilt as a cluster-shaped entity. The write path updates
 * the cluster rows whose state must change and records per-pipeline flags in a task context. It
 * then submits one manual task that runs CollectionSwitchTask. Public entry points reject negative
 * cluster ids through Validate.isTrue, which throws IllegalArgumentException.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.PipelineStatus;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeHistoryEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeHistoryRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.perf.sql.ObStatCollectionSwitchService;
import com.veldevel.ocp.perf.sql.entity.ObClusterCollectionConfigEntity;
import com.veldevel.ocp.perf.sql.entity.ObGlobalCollectionConfigEntity;
import com.veldevel.ocp.perf.sql.internal.enums.SqlCollectPipelineType;
import com.veldevel.ocp.perf.sql.internal.task.CollectionSwitchTask;
import com.veldevel.ocp.perf.sql.metadb.dao.ObClusterCollectionConfigMapper;
import com.veldevel.ocp.perf.sql.model.ClusterCollectionConfig;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchEvent;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchOffInterval;
import com.veldevel.ocp.perf.sql.model.ObStatCollectionConfigs;
import com.veldevel.ocp.perf.sql.param.ClusterCollectionSwitchParam;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Spring service with no mutable state of its own; all data lives behind the injected mapper,
 * repositories and managers, so calls can run concurrently as far as those collaborators allow.
 */
@Slf4j
@Service
public class ObStatCollectionSwitchServiceImpl
        implements ObStatCollectionSwitchService {

    /**
     * These five task-name constants exist so they can serve as compile-time case labels in the
     * switch inside modifyClusterCollectionSwitch, which matches them against
     * SqlCollectPipelineType.getTaskName().
     */
    private static final String SQL_PLAN_MONITOR = "sql_plan_monitor";

    private static final String PLAN_STAT = "plan_stat";

    private static final String SQL_TRANSACTION = "sql_transaction";

    private static final String SESSION_EVENT = "session_event";

    private static final String SLOW_SQL = "slow_sql";

    /**
     * Reads cluster-level and global config history and writes updated cluster config rows; every
     * effective-config lookup goes through it.
     */
    @Autowired
    private ObClusterCollectionConfigMapper obClusterCollectionConfigMapper;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * Source of raw property change rows for listCollectionSwitchEventHistory, keyed by service
     * id, service type and property name.
     */
    @Autowired
    private HostAgentConfigPropertiesChangeHistoryRepository hostAgentConfigPropertiesChangeHistoryRepository;


    /**
     * Filters and reverses the whole history in memory, then slices the requested page from it, so
     * cost grows with the full history, not the page size.
     */
    @Override
    public Page<CollectionSwitchEvent> listCollectionSwitchEventHistory(
        long clusterId, OffsetDateTime startTime, OffsetDateTime endTime, Pageable pageable) {
        Validate.isTrue(clusterId >= 0, "invalid argument ,clusterId = %d", clusterId);
        // A missing bound leaves that side of the window open; both ends are included.
        Interval window = Interval.of(startTime == null ? Instant.MIN : startTime.toInstant(),
                endTime == null ? Instant.MAX : endTime.toInstant());
        // Each history row in the window becomes one event, switched on only when its current value
        // equals the ACTIVE status string.
        List<CollectionSwitchEvent> collectionSwitchEvents =
                hostAgentConfigPropertiesChangeHistoryRepository
                        .findByServiceIdAndServiceTypeAndName(clusterId,
                                ServiceType.OBCLUSTER,
                                "monagent.pipeline.sql.audit.status")
                        .stream()
                        .filter(entity -> window.includes(entity.getUpdateTime().toInstant()))
                        .map(entity ->
                                CollectionSwitchEvent.builder()
                                        .switchOn(entity.getCurrentValue().equals(PipelineStatus.ACTIVE.getStatus()))
                                        .updateTime(entity.getUpdateTime())
                                        .build()).collect(Collectors.toList());

        // Reversal puts the rows the repository returned last at the front, and paging below is
        // applied after this flip.
        Collections.reverse(collectionSwitchEvents);
        // Paging is done by hand: for offset 20 and size 10 over 25 events, skip(20).limit(10)
        // yields events 20 to 24, five items.
        List<CollectionSwitchEvent> content = pageable.isUnpaged() ? collectionSwitchEvents
                : collectionSwitchEvents.stream().skip(pageable.getOffset()).limit(pageable.getPageSize())
                        .collect(Collectors.toList());
        // The total passed is the size of the full filtered list, not of the page, so PageImpl
        // reports correct page counts and hasNext.
        return new PageImpl<>(content, pageable, collectionSwitchEvents.size());
    }

    /**
     * Pairs each disabled SQL_AUDIT config row with the next enabled row to form switched-off
     * intervals. It then returns at most three that overlap the requested window.
     */
    @Override
    public CollectionSwitchOffInterval listCollectionSwitchOffIntervalLimit3(
            long clusterId, OffsetDateTime startTime, OffsetDateTime endTime) {
        Validate.isTrue(clusterId >= 0, "invalid argument ,clusterId = %d", clusterId);
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        // Both time bounds are passed as null, so the whole SQL_AUDIT history is read and the
        // window is applied only afterwards.
        List<ObClusterCollectionConfigEntity> collectionConfigList = obClusterCollectionConfigMapper
                .listClusterSqlStatConfigHistory(obClusterEntity.getObClusterId(), obClusterEntity.getName(),
                        SqlCollectPipelineType.SQL_AUDIT.toString(), null, null);
        // A null or empty history returns null rather than an object with an empty list, so
        // callers must handle null.
        if (CollectionUtils.isEmpty(collectionConfigList)) {
            return null;
        }

        List<Interval> offIntervalList = new ArrayList<>();
        // Holds the first disabled row of the current off run. Further disabled rows are ignored
        // while a run is open, and enabled rows are ignored while none is open. Example: off at
        // t1, off at t2, on at t3, on at t4, off at t5 gives [t1, t3] plus an open run from t5.
        ObClusterCollectionConfigEntity startInterval = null;
        for (ObClusterCollectionConfigEntity config : collectionConfigList) {
            if (!config.isEnableCollection() && startInterval == null) {
                startInterval = config;
            } else if (config.isEnableCollection() && startInterval != null) {
                offIntervalList.add(Interval.of(startInterval.getUpdateTime().toInstant(),
                        config.getUpdateTime().toInstant()));
                startInterval = null;
            }
        }
        // A run still open at the end of the history is closed at the current instant, so
        // collection that is still off yields an interval ending now.
        if (startInterval != null) {
            offIntervalList.add(Interval.of(startInterval.getUpdateTime().toInstant(),
                    Instant.now()));
        }
        // Reversing puts the intervals built last at the front, so limit(3) below keeps those.
        Collections.reverse(offIntervalList);
        // A missing start defaults to the epoch and a missing end to now, so both null means all
        // intervals up to the present.
        Instant startInstant = startTime == null ? Instant.EPOCH : startTime.toInstant();
        Instant endInstant = endTime == null ? Instant.now() : endTime.toInstant();
        CollectionSwitchOffInterval switchOffInterval = new CollectionSwitchOffInterval();
        // Only intervals overlapping the window survive, and at most three are kept after the
        // reversal above.
        switchOffInterval.setOffIntervalList(offIntervalList.stream()
                .filter(interval -> interval.isOverlapped(Interval.of(startInstant, endInstant)))
                .limit(3)
                .collect(Collectors.toList()));
        return switchOffInterval;
    }

    /**
     * Same pairing as listCollectionSwitchOffIntervalLimit3, but it reads agent property history
     * for the collection named by the parameter type. It compares current values against the
     * ACTIVE and INACTIVE status strings.
     */
    @Override
    public CollectionSwitchOffInterval listCollectionSwitchOffIntervalByKindLimit3(long clusterId,
            ParameterType parameterType, OffsetDateTime startTime, OffsetDateTime endTime) {
        Validate.isTrue(clusterId >= 0, "invalid argument ,clusterId = %d", clusterId);
        String name = ParameterType.getCollection(parameterType);
        // The cluster id is passed as is here, while the SQL_AUDIT variant resolves it to
        // obClusterId and cluster name first.
        List<HostAgentConfigPropertiesChangeHistoryEntity> collectionSwitchHistoryList = obClusterCollectionConfigMapper
                .listClusterSqlStatConfigHistoryByKind(clusterId, name, null, null);
        if (CollectionUtils.isEmpty(collectionSwitchHistoryList)) {
            return null;
        }

        List<Interval> offIntervalList = new ArrayList<>();
        HostAgentConfigPropertiesChangeHistoryEntity startInterval = null;
        for (HostAgentConfigPropertiesChangeHistoryEntity config : collectionSwitchHistoryList) {
            // A value that is neither INACTIVE nor ACTIVE neither opens nor closes a run, so it is
            // skipped silently.
            if (config.getCurrentValue().equals(PipelineStatus.INACTIVE.getStatus()) && startInterval == null) {
                startInterval = config;
            } else if (config.getCurrentValue().equals(PipelineStatus.ACTIVE.getStatus()) && startInterval != null) {
                offIntervalList.add(Interval.of(startInterval.getUpdateTime().toInstant(),
                        config.getUpdateTime().toInstant()));
                startInterval = null;
            }
        }
        if (startInterval != null) {
            offIntervalList.add(Interval.of(startInterval.getUpdateTime().toInstant(),
                    Instant.now()));
        }
        Collections.reverse(offIntervalList);
        Instant startInstant = startTime == null ? Instant.EPOCH : startTime.toInstant();
        Instant endInstant = endTime == null ? Instant.now() : endTime.toInstant();
        CollectionSwitchOffInterval switchOffInterval = new CollectionSwitchOffInterval();
        switchOffInterval.setOffIntervalList(offIntervalList.stream()
                .filter(interval -> interval.isOverlapped(Interval.of(startInstant, endInstant)))
                .limit(3)
                .collect(Collectors.toList()));
        return switchOffInterval;
    }

    /**
     * Looks the cluster up by name and obClusterId, throwing NotFoundException with
     * OB_CLUSTER_ID_NOT_FOUND when absent. It then gathers the effective config of every pipeline
     * type under the cluster's internal id.
     */
    @Override
    public ObStatCollectionConfigs getLatestClusterCollectionConfig(long obClusterId, String clusterName) {
        Validate.isTrue(obClusterId >= 0, "invalid argument ,clusterId = %d", obClusterId);
        ObClusterEntity clusterEntity = clusterDaoManager.getByNameAndObClusterId(clusterName, obClusterId)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                        ErrorCodes.OB_CLUSTER_ID_NOT_FOUND));

        List<ObClusterCollectionConfigEntity> entityList = new ArrayList<>();
        for (SqlCollectPipelineType type : SqlCollectPipelineType.SQL_COLLECT_PIPELINE_TYPES) {
            // The internal id from clusterEntity.getId(), not the obClusterId argument, is passed,
            // since getClusterCollectionConfig resolves the cluster by that id.
            ObClusterCollectionConfigEntity config = getClusterCollectionConfig(
                    clusterEntity.getId(), type.getTaskName());
            if (config != null) {
                entityList.add(config);
            }
        }
        ObStatCollectionConfigs obStatCollectionConfigs = new ObStatCollectionConfigs();
        // Each effective entity is copied field by field into the returned model list, in
        // pipeline-type order.
        obStatCollectionConfigs.setClusterCollectionConfigList(entityList.stream()
                .map(entity -> ClusterCollectionConfig.builder()
                        .collectBatchCount(entity.getCollectBatchCount())
                        .collectionName(entity.getCollectionName())
                        .collectQueryTimeoutUs(entity.getCollectQueryTimeoutUs())
                        .disableCollectExpr(entity.getDisableCollectExpr())
                        .maxObVersion(entity.getMaxObVersion())
                        .obClusterId(entity.getObClusterId())
                        .minCollectIntervalUs(entity.getMinCollectIntervalUs())
                        .obClusterName(entity.getObClusterName())
                        .reportBatchCount(entity.getReportBatchCount())
                        .reportIntervalUs(entity.getReportIntervalUs())
                        .reportQueryTimeoutUs(entity.getReportQueryTimeoutUs())
                        .collectElapsedThresholdUs(entity.getCollectElapsedThresholdUs())
                        .updateTime(entity.getUpdateTime())
                        .build()).collect(Collectors.toList()));
        log.info("output config: {}", obStatCollectionConfigs);
        return obStatCollectionConfigs;
    }

    /**
     * Builds one event from the effective config of six pipelines. The event's update time comes
     * from the SQL_AUDIT entry only.
     */
    @Override
    public CollectionSwitchEvent getCurrentClusterSwitchEvent(long clusterId) {
        Validate.isTrue(clusterId >= 0, "invalid argument ,clusterId = %d", clusterId);

        ObClusterCollectionConfigEntity obClusterCollectionConfigEntity =
                getClusterCollectionConfig(clusterId, SqlCollectPipelineType.SQL_AUDIT.getTaskName());
        ObClusterCollectionConfigEntity planStatCollectionConfigEntity =
                getClusterCollectionConfig(clusterId, SqlCollectPipelineType.PLAN_STAT.getTaskName());
        ObClusterCollectionConfigEntity sqlTransactionCollectionConfigEntity =
                getClusterCollectionConfig(clusterId, SqlCollectPipelineType.SQL_TRANSACTION.getTaskName());
        ObClusterCollectionConfigEntity planMonitorCollectionConfigEntity =
                getClusterCollectionConfig(clusterId, SqlCollectPipelineType.SQL_PLAN_MONITOR.getTaskName());
        ObClusterCollectionConfigEntity sessionEventCollectionConfigEntity =
                getClusterCollectionConfig(clusterId, SqlCollectPipelineType.SESSION_EVENT.getTaskName());
        // Session events count as on only when their config is enabled and the extra-diagnose
        // property is also on.
        boolean enableCollectSessionEvent = sessionEventCollectionConfigEntity.isEnableCollection()
                && propertyManager.getEnableExtraDiagnoseCollect();

        ObClusterCollectionConfigEntity slowSqlCollectionConfigEntity =
                getClusterCollectionConfig(clusterId, SqlCollectPipelineType.SLOW_SQL.getTaskName());

        return new CollectionSwitchEvent(obClusterCollectionConfigEntity.isEnableCollection(),
                obClusterCollectionConfigEntity.getUpdateTime(),
                planStatCollectionConfigEntity.isEnableCollection(),
                sqlTransactionCollectionConfigEntity.isEnableCollection(),
                planMonitorCollectionConfigEntity.isEnableCollection(),
                enableCollectSessionEvent,
                slowSqlCollectionConfigEntity.isEnableCollection());
    }

    /**
     * Builds a one-step template and a context holding the cluster id and the requested flag. It
     * then decides, pipeline by pipeline, which cluster rows to rewrite and which flags to hand to
     * the task.
     */
    @Override
    public TaskInstance modifyClusterCollectionSwitch(ClusterCollectionSwitchParam modifyConfigParam) {
        TemplateBuilder templateBuilder = new TemplateBuilder();
        Template template = templateBuilder.name("Modify sql collection switch")
                .andThen(new CollectionSwitchTask())
                .build();
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, modifyConfigParam.getClusterId());
        context.put(ContextKey.ENABLE_SQL_COLLECTION, modifyConfigParam.isEnableCollection());
        // Computed once for all pipelines: an empty string when enabling, or the cluster's zone
        // names joined by ';' when disabling.
        String disableExpr = buildDisableCollectionExpr(modifyConfigParam);
        for (SqlCollectPipelineType type : SqlCollectPipelineType.SQL_COLLECT_PIPELINE_TYPES) {
            ObClusterCollectionConfigEntity collectConfig = getClusterCollectionConfig(
                    modifyConfigParam.getClusterId(),
                    type.getTaskName());
            // The global row decides whether a pipeline may be switched on; enabling never
            // overrides a pipeline that is globally disabled.
            ObClusterCollectionConfigEntity globalCollectConfig = getGlobalCollectionConfig(
                    modifyConfigParam.getClusterId(),
                    type.getTaskName());
            // && binds tighter than ||. A row changes when disabling a pipeline that is on, or
            // when enabling one that is off but globally on. Example: enable requested, global
            // off, cluster off gives a skip, so the pipeline stays off.
            if (!modifyConfigParam.isEnableCollection() && collectConfig.isEnableCollection()
                    || (modifyConfigParam.isEnableCollection() && globalCollectConfig.isEnableCollection()
                    && !collectConfig.isEnableCollection())) {
                log.info("start to change collection config, origin_config is {}, modify param is {}",
                        collectConfig, modifyConfigParam);
                // Only the disable expression is replaced before the row is written back; the
                // other fields keep their effective values.
                collectConfig.setDisableCollectExpr(disableExpr);
                obClusterCollectionConfigMapper.updateClusterSqlStatConfig(collectConfig);

                // In this branch basicValue is false for a disable and true for an enable, since
                // enabling got here only with the global row on. extraValue also needs the
                // extra-diagnose property, which gates session events.
                boolean basicValue = modifyConfigParam.isEnableCollection() && globalCollectConfig.isEnableCollection();
                boolean extraValue = modifyConfigParam.isEnableCollection() && globalCollectConfig.isEnableCollection()
                        && propertyManager.getEnableExtraDiagnoseCollect();
                // Task names outside the five constants put no key, and skipped pipelines add
                // nothing either. The overall request flag already sits under
                // ENABLE_SQL_COLLECTION.
                switch (type.getTaskName()) {
                    case SQL_PLAN_MONITOR:
                        context.put(ContextKey.ENABLE_SQL_PLAN_MONITOR_COLLECTION, basicValue);
                        break;
                    case PLAN_STAT:
                        context.put(ContextKey.ENABLE_SQL_PLAN_COLLECTION, basicValue);
                        break;
                    case SQL_TRANSACTION:
                        context.put(ContextKey.ENABLE_SQL_TRANSACTION_COLLECTION, basicValue);
                        break;
                    case SESSION_EVENT:
                        context.put(ContextKey.ENABLE_SESSION_COLLECTION, extraValue);
                        break;
                    case SLOW_SQL:
                        context.put(ContextKey.ENABLE_SLOW_SQL_COLLECTION, basicValue);
                        break;
                    default:
                }
            } else {
                log.info(
                        "skip change {} collection config, modify param is {}, history collection config is {}, global collection config is {} not match ",
                        type.getTaskName(), modifyConfigParam, collectConfig, globalCollectConfig);
            }

        }
        // The task is submitted even when every pipeline was skipped; then the context holds only
        // the cluster id and the requested flag.
        return this.taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Returns the cluster's latest config row for the task name, matched by obClusterId and
     * cluster name. If there is none, it falls back to the global row reshaped for this cluster.
     */
    private ObClusterCollectionConfigEntity getClusterCollectionConfig(long clusterId, String taskName) {
        Validate.isTrue(clusterId >= 0, "invalid argument ,clusterId = %d", clusterId);
        Validate.isTrue(StringUtils.isNoneEmpty(taskName), "invalid argument, taskName = %s", taskName);
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ObClusterCollectionConfigEntity clusterCollectionConfig = obClusterCollectionConfigMapper
                .getClusterLatestSqlStatConfig(obClusterEntity.getObClusterId(), obClusterEntity.getName(), taskName);
        if (clusterCollectionConfig != null) {
            return clusterCollectionConfig;
        }
        return getGlobalCollectionConfig(obClusterEntity, clusterId, taskName);
    }

    /**
     * Public form of the global lookup; it resolves the cluster from its id so the built entity
     * carries that cluster's obClusterId and name.
     */
    @Override
    public ObClusterCollectionConfigEntity getGlobalCollectionConfig(long clusterId, String taskName) {
        Validate.isTrue(clusterId >= 0, "invalid argument ,clusterId = %d", clusterId);
        Validate.isTrue(StringUtils.isNoneEmpty(taskName), "invalid argument, taskName = %s", taskName);
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        return getGlobalCollectionConfig(obClusterEntity, clusterId, taskName);
    }

    /**
     * Turns the latest global row into a cluster entity. Its enableCollect flag becomes the
     * disable expression, empty when true and "ALL" when false, and the cluster identity comes
     * from the cluster entity.
     */
    private ObClusterCollectionConfigEntity getGlobalCollectionConfig(ObClusterEntity obClusterEntity,
            long clusterId, String taskName) {
        ObGlobalCollectionConfigEntity globalCollectionConfig = obClusterCollectionConfigMapper
                .getGlobalLatestSqlStatConfig(taskName);
        // A null global row is reported through ExceptionUtils.unExpected with the cluster id and
        // task name, so global history must hold a row for every task name looked up here.
        ExceptionUtils.unExpected(null != globalCollectionConfig, String
                        .format("fail to find global config, clusterId=%d, taskName=%s", clusterId, taskName),
                "not init ob_agent_collection_config_history");
        return ObClusterCollectionConfigEntity.builder()
                .collectBatchCount(globalCollectionConfig.getCollectBatchCount())
                .collectionName(globalCollectionConfig.getCollectionName())
                .collectQueryTimeoutUs(globalCollectionConfig.getCollectQueryTimeoutUs())
                .disableCollectExpr(globalCollectionConfig.getEnableCollect() ? "" : "ALL")
                .maxObVersion(globalCollectionConfig.getMaxObVersion())
                .minObVersion(globalCollectionConfig.getMinObVersion())
                .minCollectIntervalUs(globalCollectionConfig.getMinCollectIntervalUs())
                .obClusterId(obClusterEntity.getObClusterId())
                .obClusterName(obClusterEntity.getName())
                .reportBatchCount(globalCollectionConfig.getReportBatchCount())
                .reportIntervalUs(globalCollectionConfig.getReportIntervalUs())
                .reportQueryTimeoutUs(globalCollectionConfig.getReportQueryTimeoutUs())
                .collectElapsedThresholdUs(globalCollectionConfig.getCollectElapsedThresholdUs())
                .build();
    }

    /**
     * Produces the expression stored on rewritten rows: empty to enable, or the cluster's zone
     * list to disable.
     */
    private String buildDisableCollectionExpr(ClusterCollectionSwitchParam param) {
        if (param.isEnableCollection()) {
            return "";
        }
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(param.getClusterId());
        // Zones named z1, z2 and z3 give "z1;z2;z3"; zones are taken in the order getZones returns
        // them.
        return StringUtils.join(obClusterEntity.getZones().stream()
                .map(ObZoneEntity::getName).toArray(), ";");
    }

    /**
     * Builds an event from one config entity, giving every per-pipeline flag that entity's single
     * enabled value.
     */
    private CollectionSwitchEvent map(ObClusterCollectionConfigEntity entity) {
        return new CollectionSwitchEvent(
                entity.isEnableCollection(),
                entity.getUpdateTime(),
                entity.isEnableCollection(),
                entity.isEnableCollection(),
                entity.isEnableCollection(),
                entity.isEnableCollection(),
                entity.isEnableCollection());
    }
}
