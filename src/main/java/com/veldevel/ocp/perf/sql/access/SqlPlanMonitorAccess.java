package com.veldevel.ocp.perf.sql.access;

/**
 * Plan monitor reads; no caller goes through this type yet, so it declares nothing.
 */
public interface SqlPlanMonitorAccess {
}
