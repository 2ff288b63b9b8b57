package com.veldevel.ocp.perf.sql.diag.access;

import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;

public interface OcpPerfSqlDiagnosisTaskAccess {

    /**
     * Stores one run row of a named task; getLastExecuteTime reads these rows.
     */
    void save(OcpPerfSqlDiagnosisTaskEntity entity);

    /**
     * The endIntervalTime (us) of the task's latest saved row; null when the task has none.
     */
    Long getLastExecuteTime(String taskName);
}
