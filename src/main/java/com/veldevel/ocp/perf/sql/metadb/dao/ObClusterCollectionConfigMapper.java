/*
 * MyBatis mapper for SQL-stat collection settings. It reads a cluster's setting history inside an
 * OffsetDateTime window, reads the latest setting for one cluster or the global latest for a task,
 * and writes back an updated cluster setting. The interface holds no state, so its methods need no
 * call order.
 */
package com.veldevel.ocp.perf.sql.metadb.dao;

import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeHistoryEntity;
import com.veldevel.ocp.perf.sql.entity.ObClusterCollectionConfigEntity;
import com.veldevel.ocp.perf.sql.entity.ObGlobalCollectionConfigEntity;

import java.time.OffsetDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ObClusterCollectionConfigMapper {

    List<ObClusterCollectionConfigEntity> listClusterSqlStatConfigHistory(Long obClusterId, String clusterName,
            String taskName, OffsetDateTime startTime, OffsetDateTime endTime);

    /**
     * Unlike the other history query, this returns host-agent config change-history rows, not
     * collection-config entities, filtered by cluster id, name and a time window.
     */
    List<HostAgentConfigPropertiesChangeHistoryEntity> listClusterSqlStatConfigHistoryByKind(Long clusterId,
            String name, OffsetDateTime startTime, OffsetDateTime endTime);

    /**
     * Both latest-setting lookups return a single object, so MyBatis gives null when no row
     * matches and throws TooManyResultsException if more than one comes back.
     */
    ObClusterCollectionConfigEntity getClusterLatestSqlStatConfig(Long obClusterId, String clusterName,
            String taskName);

    ObGlobalCollectionConfigEntity getGlobalLatestSqlStatConfig(String taskName);

    void updateClusterSqlStatConfig(ObClusterCollectionConfigEntity collectConfig);
}
