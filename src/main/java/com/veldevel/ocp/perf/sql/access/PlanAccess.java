/*
 * Reads plan entities for one SQL, as selected by a QueryPlan.
 */
package com.veldevel.ocp.perf.sql.access;

import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlan;

import java.util.List;

public interface PlanAccess {

    List<PlanEntity> queryIncrementBySql(QueryPlan param);
}
