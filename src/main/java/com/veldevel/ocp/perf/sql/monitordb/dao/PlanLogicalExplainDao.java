/*
 * Reads logical-explain rows for a plan, either by a plan key object or by a plan union hash
 * object.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.PlanLogicalExplainEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlanUnionHash;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PlanLogicalExplainDao {

    List<PlanLogicalExplainEntity> queryByPlan(QueryExplainByPlan query);

    /**
     * Both union-hash methods share one parameter type, so which fields each filters on is decided
     * by its mapped statement.
     */
    List<PlanLogicalExplainEntity> queryByPlanUnionHash(QueryExplainByPlanUnionHash query);

    List<PlanLogicalExplainEntity> queryByPlanUnionHashAndSqlId(QueryExplainByPlanUnionHash query);
}
