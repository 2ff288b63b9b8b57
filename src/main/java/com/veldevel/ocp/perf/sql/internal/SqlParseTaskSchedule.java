/*
 * Schedules the SQL parse job. It groups the ids of all RUNNING clusters and hands each group to a
 * SqlParseTask through the CLUSTER_IDS context key. getArgument stores each group as a JSON
 * string, and the task reads its own group back with getParallelValue. ready gates every run on
 * three checks: the parse service is enabled, no earlier instance of this job is still RUNNING,
 * and at least one tenant belongs to a cluster.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.ListUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.dao.common.DistributedServerDao;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceEntity;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.ISchedule;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.internal.task.SqlParseTask;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class SqlParseTaskSchedule implements ISchedule {

    /**
     * Fallback group count, used when the OCP server count is missing or not positive.
     */
    private static final int SUB_TASK_NUM = 3;

    @Override
    public Template getTemplate() {
        return new TemplateBuilder()
                .name(getName())
                .andThen(new SqlParseTask(), ContextKey.CLUSTER_IDS)
                .build();
    }

    @Override
    public Argument getArgument() {
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        List<Long> allClusters = clusterDaoManager.allCluster().stream()
                .filter(e -> e.getStatus() == ObClusterStatus.RUNNING)
                .map(ObClusterEntity::getId).collect(Collectors.toList());
        log.info("get Clusters for parse:{}", allClusters);

        DistributedServerDao distributedServerDao = BeanUtils.getBean(DistributedServerDao.class);
        // One cluster group per OCP server when the server count is known
        int parallelism = SUB_TASK_NUM;
        Integer ocpServerCount = distributedServerDao.getOcpServerCount();
        // A null, zero or negative server count leaves parallelism at 3, which also keeps a
        // non-positive value from reaching the split.
        if (ocpServerCount != null && ocpServerCount > 0) {
            parallelism = ocpServerCount;
        }
        List<List<Long>> partitionIds = ListUtils.split(allClusters, parallelism)
                .stream().filter(CollectionUtils::isNotEmpty)
                .collect(Collectors.toList());

        Argument argument = new Argument();
        argument.putList(ContextKey.CLUSTER_IDS,
                partitionIds.stream().map(JsonUtils::toJsonString).collect(Collectors.toList()));

        return argument;
    }

    @Override
    public boolean isSingleton() {
        // Returning true means only one instance of this schedule is expected to run at a time.
        return true;
    }

    @Override
    public boolean ready() {
        SqlStatProperties statProperties = BeanUtils.getBean(SqlStatProperties.class);
        if (!statProperties.isEnableSqlParseService()) {
            log.info("Sql parse service is not enabled, skip current task");
            return false;
        }

        TaskInstanceRepository taskInstanceRepo = BeanUtils.getBean(TaskInstanceRepository.class);
        // The schedule looks up the last instance with this schedule's name in RUNNING state. A
        // non-null result means the previous parse has not finished, so the run is skipped instead
        // of overlapping.
        TaskInstanceEntity entity = taskInstanceRepo.getLastByNameState(getName(), TaskState.RUNNING.name());
        if (entity != null) {
            log.info("The last sql parse service is still running, skip current task");
            return false;
        }

        TenantService tenantService = BeanUtils.getBean(TenantService.class);
        List<Long> tenantIds = tenantService.listAllTenant().stream()
                .filter(tenant -> tenant.getClusterId() != null)
                .map(Tenant::getId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(tenantIds)) {
            log.info("No tenant found, skip current task");
            return false;
        }

        log.info("HighRiskSql Parse is ready");
        return true;
    }
}
