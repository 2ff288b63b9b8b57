package com.veldevel.ocp.perf.sql.access;

import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlanUnionHash;

import java.util.List;

/**
 * Explain rows of a plan; T is the physical or the logical explain entity.
 */
public interface PlanExplainAccess<T> {

    List<T> queryByPlan(QueryExplainByPlan query);

    /**
     * Matches by plan union hash together with the sql id, not by the plan alone.
     */
    List<T> queryByPlanUnionHashAndSqlId(QueryExplainByPlanUnionHash query);
}
