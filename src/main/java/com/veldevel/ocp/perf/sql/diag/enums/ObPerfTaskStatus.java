/*
 * States recorded for one run of a named scan task.
 */
package com.veldevel.ocp.perf.sql.diag.enums;

public enum ObPerfTaskStatus {
    RUNNING,
    SUCCESS,
    FAILED
}
