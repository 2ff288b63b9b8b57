/*
 * MyBatis mapper that reads plan rows: grouped plans from a Timestamp, incremental plans per
 * tenant, per SQL or with no cluster filter, plans from SQL audit, the last or next plan in a
 * range, and single plans. Each method except queryIncrementBySql, which takes a QueryPlan object,
 * starts with collectTimeUs. Every range lookup takes an Integer timeout, but the two single
 * lookups do not. Only the two increment lists over a time range take a Long limit.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlan;

import java.sql.Timestamp;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PlanV2Dao {

    /**
     * The start bound is a java.sql.Timestamp, unlike the Long time values used by the other
     * methods.
     */
    List<PlanEntity> queryGroup(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Timestamp fromTimeIncluded, Integer timeout);

    List<PlanEntity> queryIncrementByTenant(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long startTimeUs, Long endTimeUs, Long limit, Integer timeout);

    List<PlanEntity> queryIncrementBySql(QueryPlan param);

    List<PlanEntity> queryBySqlAudit(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Long obDbId, String sqlId, Integer timeout);

    /**
     * Takes no cluster, tenant or database filter, only the collect time, the range, a limit and a
     * timeout.
     */
    List<PlanEntity> queryIncrement(Long collectTimeUs, Long startTimeUs, Long endTimeUs, Long limit,
            Integer timeout);

    /**
     * queryLast and queryNext take the same parameters in the same order and end in a Long plan
     * hash. Their ByPlanUnionHash forms end in a String plan union hash instead. Each returns one
     * entity or null.
     */
    PlanEntity queryLast(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId, Long obDbId,
            Long obServerId, String sqlId, Integer type, Long startTimeUs, Long endTimeUs, Integer timeout,
            Long planHash);

    PlanEntity queryLastByPlanUnionHash(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs, Long endTimeUs,
            Integer timeout, String planUnionHash);

    PlanEntity queryNext(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId, Long obDbId,
            Long obServerId, String sqlId, Integer type, Long startTimeUs, Long endTimeUs, Integer timeout,
            Long planHash);

    PlanEntity queryNextByPlanUnionHash(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs, Long endTimeUs,
            Integer timeout, String planUnionHash);

    /**
     * obServerId precedes obDbId here, the reverse of the queryLast and queryNext methods, so
     * positional callers must keep the two apart.
     */
    PlanEntity querySingle(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Long obServerId, Long obDbId, Long planId, Long firstLoadTime);

    PlanEntity querySingleByPlanUnionHash(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long obServerId, Long obDbId, String sqlId, String planUnionHash);
}
