/*
 * Lists SqlAuditStatKey rows for one QuerySqlTextMissing query, once from SQL audit data and
 * separately from SQL text data.
 */
package com.veldevel.ocp.perf.sql.access;

import com.veldevel.ocp.perf.sql.entity.SqlAuditStatKey;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextMissing;

import java.util.List;

public interface SqlAuditStatDebugAccess {

    List<SqlAuditStatKey> queryAllFromSqlAudit(QuerySqlTextMissing query);

    List<SqlAuditStatKey> queryAllFromSqlText(QuerySqlTextMissing query);
}
