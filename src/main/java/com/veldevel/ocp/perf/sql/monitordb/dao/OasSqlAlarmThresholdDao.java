/*
 * Reads alarm-threshold rows for one cluster and SQL alarm type, limited to the given tenant ids.
 * MyBatis returns an empty list, not null, when nothing matches.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.OasSqlAlarmThresholdEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OasSqlAlarmThresholdDao {

    List<OasSqlAlarmThresholdEntity> batchQuery(Long clusterId, String sqlAlarmType, List<Long> tenantList);
}
