/*
 * Names the SQL collection pipelines, pairing each task name with the key of its status, and
 * SQL_COLLECT_PIPELINE_TYPES groups all six constants.
 */
package com.veldevel.ocp.perf.sql.internal.enums;

import java.util.Arrays;
import java.util.List;

public enum SqlCollectPipelineType {

    SQL_AUDIT("sql_audit", "monagent.pipeline.sql.audit.status"),
    PLAN_STAT("plan_stat", "monagent.pipeline.sql.plan.status"),
    SQL_PLAN_MONITOR("sql_plan_monitor", "monagent.pipeline.plan.monitor.status"),
    SESSION_EVENT("session_event", "monagent.pipeline.session.status"),
    SQL_TRANSACTION("sql_transaction", "monagent.pipeline.transaction.status"),
    SLOW_SQL("slow_sql", "monagent.pipeline.slow.sql.status");

    private final String taskName;
    private final String statusName;

    /**
     * This order differs from declaration order, with SQL_PLAN_MONITOR before PLAN_STAT, so code
     * iterating the list sees this order rather than that of values(). Arrays.asList makes the
     * list fixed-size.
     */
    public static List<SqlCollectPipelineType> SQL_COLLECT_PIPELINE_TYPES = Arrays.asList(
            SQL_AUDIT, SQL_PLAN_MONITOR, PLAN_STAT, SQL_TRANSACTION, SESSION_EVENT, SLOW_SQL);

    SqlCollectPipelineType(String taskName, String statusName) {
        this.taskName = taskName;
        this.statusName = statusName;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getStatusName() {
        return statusName;
    }
}
