/*
 * Three plan kinds, whose ordinal() values are 0, 1 and 2 in declaration order.
 */
package com.veldevel.ocp.perf.sql.model;

public enum PlanType {
    LOCAL,
    REMOTE,
    DISTRIBUTED
}
