/*
 * Stores progress records by key: finds them by key alone, by key and cluster, or by several keys
 * and a cluster; finds those for a key with a given update time; and saves one record.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.StatServerProgressEntity;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface StatServerProgressDao {

    List<StatServerProgressEntity> findByKey(String key);

    List<StatServerProgressEntity> findByKeyAndCluster(String key, Long obClusterId, String clusterName);

    /**
     * Takes any Collection of keys, so callers may pass a set or a list.
     */
    List<StatServerProgressEntity> findByKeysAndCluster(Collection<String> keys, Long obClusterId,
            String clusterName);

    /**
     * The update time is a java.sql.Timestamp, not a Long.
     */
    List<StatServerProgressEntity> findServers(String key, Timestamp updateTime);

    /**
     * Returns the int result of the mapped statement, which for an insert, update or delete is the
     * affected row count in MyBatis.
     */
    int save(StatServerProgressEntity entity);
}
