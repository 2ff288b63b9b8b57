/*
 * Forwards each progress-record lookup and the save to StatServerProgressDao, passing arguments
 * and results through unchanged. Only findByKeysAndCluster carries @Override; the other methods
 * are public members of this class alone.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.StatServerProgressAccess;
import com.veldevel.ocp.perf.sql.entity.StatServerProgressEntity;
import com.veldevel.ocp.perf.sql.monitordb.dao.StatServerProgressDao;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StatServerProgressDbAccessImpl implements StatServerProgressAccess {

    @Autowired
    private StatServerProgressDao statServerProgressDao;

    public List<StatServerProgressEntity> findByKey(String key) {
        return statServerProgressDao.findByKey(key);
    }

    public List<StatServerProgressEntity> findByKeyAndCluster(String key, Long obClusterId, String clusterName) {
        return statServerProgressDao.findByKeyAndCluster(key, obClusterId, clusterName);
    }

    @Override
    public List<StatServerProgressEntity> findByKeysAndCluster(
            Collection<String> keys, Long obClusterId, String clusterName) {
        return statServerProgressDao.findByKeysAndCluster(keys, obClusterId, clusterName);
    }

    /**
     * updateTime is passed straight through; how it narrows the servers is decided by the DAO
     * query.
     */
    public List<StatServerProgressEntity> findServers(String key, Timestamp updateTime) {
        return statServerProgressDao.findServers(key, updateTime);
    }

    public int save(StatServerProgressEntity entity) {
        // Returns the DAO's int result unchanged.
        return statServerProgressDao.save(entity);
    }
}
