/*
 * Reads SQL alarm thresholds for the alarm service by delegating batchQuery to the monitor-db DAO
 * unchanged.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.data.access.sql.OasSqlAlarmThresholdAccess;
import com.veldevel.ocp.perf.sql.entity.OasSqlAlarmThresholdEntity;
import com.veldevel.ocp.perf.sql.monitordb.dao.OasSqlAlarmThresholdDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

/**
 * The bean is created only when the ocp.env property is not "oas", compared case-insensitively.
 * Under oas, the OasSqlAlarmThresholdAccess bean has to come from elsewhere.
 */
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class OasSqlAlarmThresholdDbAccessImpl implements OasSqlAlarmThresholdAccess {

    @Autowired
    private OasSqlAlarmThresholdDao oasSqlAlarmThresholdDao;

    @Override
    public List<OasSqlAlarmThresholdEntity> batchQuery(Long clusterId, String sqlAlarmType, List<Long> tenantList) {
        return oasSqlAlarmThresholdDao.batchQuery(clusterId, sqlAlarmType, tenantList);
    }
}
