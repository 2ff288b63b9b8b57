package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.util.List;

/**
 * Reads sampled SQL audit data of a tenant.
 */
public interface SqlAuditSampleService {

    /**
     * The tenant's slow SQL in the window, one entry per SQL.
     */
    List<SqlAuditRawStatEntity> slowSql(QueryTopSqlParam param);
}
