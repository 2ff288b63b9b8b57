/*
 * Looks up SQL plan monitor records by passing the query parameters straight to one DAO and
 * returning its list unchanged, with no merging across sources.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.SqlPlanMonitorAccess;
import com.veldevel.ocp.perf.sql.entity.SqlPlanMonitorEntity;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlPlanMonitorDao;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlPlanMonitorParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlPlanMonitorDbAccessImpl implements SqlPlanMonitorAccess {

    /**
     * Package-private rather than private, so code in the same package can read or set it
     * directly.
     */
    @Autowired
    SqlPlanMonitorDao sqlPlanMonitorDao;

    public List<SqlPlanMonitorEntity> querySqlPlanMonitorInfo(QuerySqlPlanMonitorParam param) {
        return sqlPlanMonitorDao.querySqlPlanMonitorInfo(param);
    }
}
