/*
 * Static lookups that fetch the cluster and host agent services through BeanUtils.getBean on each
 * call. Nothing is held in a field.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterService;

/**
 * Service beans for tasks, which are not beans themselves.
 */
public class Beans {

    public static ClusterService clusterService() {
        return BeanUtils.getBean(ClusterService.class);
    }

    public static HostAgentService hostAgentService() {
        return BeanUtils.getBean(HostAgentService.class);
    }
}
