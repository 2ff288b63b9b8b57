/*
 * Reads SQL plan monitor rows described by one parameter object, giving an empty list rather than
 * null when nothing matches.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.SqlPlanMonitorEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlPlanMonitorParam;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SqlPlanMonitorDao {

    List<SqlPlanMonitorEntity> querySqlPlanMonitorInfo(QuerySqlPlanMonitorParam param);
}
