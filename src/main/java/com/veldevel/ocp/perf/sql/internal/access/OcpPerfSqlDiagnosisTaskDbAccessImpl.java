/*
 * Database-backed store of task runs. Both methods pass straight through to
 * OcpPerfSqlDiagnosisTaskDao with no checks or conversion, so null handling, persistence and the
 * choice of latest row are up to the DAO.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.diag.access.OcpPerfSqlDiagnosisTaskAccess;
import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.monitordb.dao.OcpPerfSqlDiagnosisTaskDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OcpPerfSqlDiagnosisTaskDbAccessImpl implements OcpPerfSqlDiagnosisTaskAccess {

    @Autowired
    private OcpPerfSqlDiagnosisTaskDao ocpPerfSqlDiagnosisTaskDao;

    @Override
    public void save(OcpPerfSqlDiagnosisTaskEntity entity) {
        ocpPerfSqlDiagnosisTaskDao.save(entity);
    }

    @Override
    public Long getLastExecuteTime(String taskName) {
        return ocpPerfSqlDiagnosisTaskDao.getLastExecuteTime(taskName);
    }
}
