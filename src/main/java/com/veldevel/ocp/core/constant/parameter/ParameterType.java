package com.veldevel.ocp.core.constant.parameter;

import lombok.AllArgsConstructor;

/**
 * Collection kinds of the host agent, each with the config name holding its pipeline status.
 */
@AllArgsConstructor
public enum ParameterType {
    SQL_AUDIT("monagent.pipeline.sql.audit.status"),
    PLAN_STAT("monagent.pipeline.sql.plan.status"),
    SQL_PLAN_MONITOR("monagent.pipeline.plan.monitor.status"),
    SESSION_EVENT("monagent.pipeline.session.status"),
    SQL_TRANSACTION("monagent.pipeline.transaction.status"),
    SLOW_SQL("monagent.pipeline.slow.sql.status");

    private final String configName;

    /**
     * Example: SLOW_SQL gives "monagent.pipeline.slow.sql.status".
     */
    public static String getCollection(ParameterType type) {
        return type.configName;
    }
}
