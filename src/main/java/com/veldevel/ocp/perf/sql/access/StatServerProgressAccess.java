/*
 * Read access to the roll-up progress rows of servers, looked up by progress key within one
 * cluster.
 */
package com.veldevel.ocp.perf.sql.access;

import com.veldevel.ocp.perf.sql.entity.StatServerProgressEntity;

import java.util.Collection;
import java.util.List;

public interface StatServerProgressAccess {

    List<StatServerProgressEntity> findByKeysAndCluster(Collection<String> keys, Long obClusterId,
            String clusterName);
}
