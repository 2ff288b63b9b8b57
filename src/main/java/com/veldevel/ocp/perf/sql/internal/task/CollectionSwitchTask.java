/*
 * Turns SQL statistics collection on or off on the host agents of every server in a cluster. The
 * cluster id comes from the task context, and each server's host id is collected. The
 * ENABLE_SQL_COLLECTION flag then picks one of two loops: one activates the modules chosen by the
 * per-module context flags, the other deactivates all six pipeline types. A failing host is only
 * logged and never stops the loop, so the task finishes and returns the context it was given.
 */
package com.veldevel.ocp.perf.sql.internal.task;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.perf.sql.internal.enums.SqlCollectPipelineType;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class CollectionSwitchTask implements Subtask {

    @Override
    public String getName() {
        return "Modify sql collection switch";
    }

    @Override
    public int getDefaultTimeout() {
        return 60 * 3;
    }

    /**
     * One host id is added per server, so a host that runs several servers appears several times
     * and its agent is called once for each of them.
     */
    @Override
    public Context run(Context c) {
        log.info("[ModifySQLCollectionSwitchTask] begin");
        List<Long> hostIdList = new ArrayList<>();
        ClusterService clusterService = Beans.clusterService();
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.CLUSTER_ID);
        // A negative cluster id fails here with IllegalArgumentException from Validate, before any
        // server lookup.
        Validate.isTrue(clusterId >= 0);
        List<Server> servers = clusterService.listServer(clusterId, null);
        servers.stream().forEach(server -> {
            hostIdList.add(server.getHostId());
        });
        Boolean isEnableCollection = ContextUtils.getContextBooleanValue(c, ContextKey.ENABLE_SQL_COLLECTION);
        // A missing ENABLE_SQL_COLLECTION flag reads as false and disables collection.
        if (isEnableCollection) {
            enableCollection(c, hostIdList);
            log.info("[ModifySQLCollectionSwitchTask] enable Collection success");
        } else {
            disableCollection(hostIdList);
            log.info("[ModifySQLCollectionSwitchTask] close Collection success");
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }
       
    /**
     * The module list is rebuilt from the same context flags for each host, so every host is asked
     * for the same list. For example, with only the SQL and slow-SQL flags set, each host gets the
     * SQL_AUDIT and SLOW_SQL status names.
     */
    private void enableCollection(Context c, List<Long> hostIdList) {
        HostAgentService hostAgentService = Beans.hostAgentService();
        for (long hostId : hostIdList) {
            try {
                log.info("Start to enable collection for hostId {}", hostId);
                List<String> activeCollectModules = new ArrayList<>();
                // This flag is already true on this path, so SQL_AUDIT is always requested; a
                // flag missing from the context reads as false.
                if (ContextUtils.getContextBooleanValue(c, ContextKey.ENABLE_SQL_COLLECTION)) {
                    activeCollectModules.add(SqlCollectPipelineType.SQL_AUDIT.getStatusName());
                }
                if (ContextUtils.getContextBooleanValue(c, ContextKey.ENABLE_SQL_PLAN_COLLECTION)) {
                    activeCollectModules.add(SqlCollectPipelineType.PLAN_STAT.getStatusName());
                }
                if (ContextUtils.getContextBooleanValue(c, ContextKey.ENABLE_SQL_PLAN_MONITOR_COLLECTION)) {
                    activeCollectModules.add(SqlCollectPipelineType.SQL_PLAN_MONITOR.getStatusName());
                }
                if (ContextUtils.getContextBooleanValue(c, ContextKey.ENABLE_SQL_TRANSACTION_COLLECTION)) {
                    activeCollectModules.add(SqlCollectPipelineType.SQL_TRANSACTION.getStatusName());
                }
                if (ContextUtils.getContextBooleanValue(c, ContextKey.ENABLE_SESSION_COLLECTION)) {
                    activeCollectModules.add(SqlCollectPipelineType.SESSION_EVENT.getStatusName());
                }
                if (ContextUtils.getContextBooleanValue(c, ContextKey.ENABLE_SLOW_SQL_COLLECTION)) {
                    activeCollectModules.add(SqlCollectPipelineType.SLOW_SQL.getStatusName());
                }
                // Modules whose flag is off are simply not named in this request; nothing on this
                // path asks for them to be deactivated.
                hostAgentService.activeCollectModule(hostId, activeCollectModules);
                
            } catch (Exception e) {
                log.warn("Failed to enable collection for hostId {}, exception = {}", hostId, e);
            } finally {
                log.info("Finish to enable collection for hostId {}", hostId);
            }
        }
    }
    
    /**
     * The per-module flags are ignored here: deactivation of all six pipeline types is requested
     * for every host, whichever modules were enabled before.
     */
    private void disableCollection(List<Long> hostIdList) {
        HostAgentService hostAgentService = Beans.hostAgentService();
        for (long hostId : hostIdList) {
            try {
                log.info("Start to close collection for hostId {}", hostId);
                hostAgentService.inactiveCollectModule(hostId, 
                        Arrays.asList(SqlCollectPipelineType.SQL_AUDIT.getStatusName(), 
                        SqlCollectPipelineType.SQL_PLAN_MONITOR.getStatusName(), 
                        SqlCollectPipelineType.PLAN_STAT.getStatusName(), 
                        SqlCollectPipelineType.SQL_TRANSACTION.getStatusName(), 
                        SqlCollectPipelineType.SESSION_EVENT.getStatusName(), 
                        SqlCollectPipelineType.SLOW_SQL.getStatusName()));
            } catch (Exception e) {
                log.warn("Failed to close collection for hostId {}, exception = {}", hostId, e);
            } finally {
                log.info("Finish to close collection for hostId {}", hostId);
            }
        }
    }
}
