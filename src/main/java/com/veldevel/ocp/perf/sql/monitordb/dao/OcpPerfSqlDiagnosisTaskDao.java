/*
 * Saves diagnosis-task records and reads the last execute time for a task name as a Long, which is
 * null when no row matches.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OcpPerfSqlDiagnosisTaskDao {

    void save(OcpPerfSqlDiagnosisTaskEntity entity);

    Long getLastExecuteTime(String taskName);
}
