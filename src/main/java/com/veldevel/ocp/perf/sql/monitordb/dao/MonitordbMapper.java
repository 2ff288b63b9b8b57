/*
 * Mapper for two scalar reads from the monitor database: a Long count and a version comment
 * string.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MonitordbMapper {

    Long foundRows();

    String getVersionComment();
}
