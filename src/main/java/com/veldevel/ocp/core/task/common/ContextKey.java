/*
 * Each constant carries the string under which Context stores its value. Two constants with the
 * same string would overwrite each other, and a key used as a step's parallel key must map to a
 * List<String>.
 */
package com.veldevel.ocp.core.task.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Keys of the values a task carries in its {@link Context}.
 */
@Getter
@AllArgsConstructor
public enum ContextKey {
    CLUSTER_IDS("cluster_ids"),
    CLUSTER_ID("cluster_id"),
    ENABLE_SQL_COLLECTION("enable_sql_collection"),
    ENABLE_SQL_PLAN_MONITOR_COLLECTION("enable_sql_plan_monitor_collection"),
    ENABLE_SQL_PLAN_COLLECTION("enable_sql_plan_collection"),
    ENABLE_SQL_TRANSACTION_COLLECTION("enable_sql_transaction_collection"),
    ENABLE_SESSION_COLLECTION("enable_session_collection"),
    ENABLE_SLOW_SQL_COLLECTION("enable_slow_sql_collection");

    private final String value;
}
