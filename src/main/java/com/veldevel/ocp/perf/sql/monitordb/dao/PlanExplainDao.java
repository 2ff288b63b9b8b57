/*
 * Reads physical-explain rows for a plan, either by a plan key object or by a plan union hash
 * object.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlanUnionHash;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PlanExplainDao {

    List<PlanPhysicalExplainEntity> queryByPlan(QueryExplainByPlan query);

    /**
     * The two union-hash methods take the same parameter type, so which of its fields filter the
     * rows is decided by each mapped statement.
     */
    List<PlanPhysicalExplainEntity> queryByPlanUnionHash(QueryExplainByPlanUnionHash query);

    List<PlanPhysicalExplainEntity> queryByPlanUnionHashAndSqlId(QueryExplainByPlanUnionHash query);
}
