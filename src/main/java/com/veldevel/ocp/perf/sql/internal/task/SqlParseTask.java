/*
 * Parses SQL for one group of clusters handed over by the parse schedule. run decodes this
 * subtask's JSON list of cluster ids, lists each cluster's tenants, and calls
 * SqlParseService.parse for every tenant except the one named sys. Clusters and tenants are
 * handled one after another, in list order.
 */
package com.veldevel.ocp.perf.sql.internal.task;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.perf.sql.internal.SqlParseService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SqlParseTask implements Subtask {
    @Override
    public String getName() {
        return "Sql Parse Task";
    }

    @Override
    public int getDefaultTimeout() {
        // Default timeout value for one run of this subtask, which covers a whole group of
        // clusters.
        return 3600;
    }

    @Override
    public Context run(Context c) {
        SqlParseService sqlParseService = BeanUtils.getBean(SqlParseService.class);
        List<Long> clusterIds =
                JsonUtils.fromJsonList(c.getParallelValue(ContextKey.CLUSTER_IDS.getValue()), Long.class);

        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        for (Long clusterId : clusterIds) {
            log.info("parse sql for cluster:{}", clusterId);
            List<String> tenantNames = tenantDaoManager.listTenant(clusterId)
                    .stream()
                    .filter(e -> !StringUtils.equalsIgnoreCase("sys", e.getName()))
                    .map(ObTenantEntity::getName)
                    .collect(Collectors.toList());
            for (String tenantName : tenantNames) {
                // A failure in parse is not caught here, so it ends the loop and any remaining
                // tenants and clusters in this group are not parsed.
                sqlParseService.parse(clusterId, tenantName);
            }
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // Rollback does nothing and returns the context as it is.
        return c;
    }

    @Override
    public void cancel() {}
}
