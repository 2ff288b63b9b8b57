/*
 * Reads raw plan statistics through parameter objects: lists keyed by SQL, by plan or by plan
 * union hash, and latest single rows by plan or by plan union hash.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.PlanRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlanUnionHash;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatBySql;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PlanRawStatDao {

    List<PlanRawStatEntity> queryListBySql(QueryPlanRawStatBySql query);

    List<PlanRawStatEntity> queryListByPlan(QueryPlanRawStatByPlan query);

    List<PlanRawStatEntity> queryListByPlanUnionHash(QueryPlanRawStatByPlanUnionHash query);

    /**
     * Both latest-row methods return one entity, which is null when nothing matches, and MyBatis
     * throws if the statement yields more than one row.
     */
    PlanRawStatEntity queryLatestByPlan(QueryPlanRawStatByPlan query);

    PlanRawStatEntity queryLatestByPlanUnionHash(QueryPlanRawStatByPlanUnionHash query);
}
