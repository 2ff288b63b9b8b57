/*
 * Reads SQL plan records from two stores, PlanDao and PlanV2Dao, and hides the split from callers.
 * List queries call both DAOs, append the first store's rows before the second's, and skip a side
 * that comes back null or empty; some then re-sort and trim the merged list. Single-record lookups
 * ask one store first and fall back to the other only when it returns null; the preferred store
 * differs by method, and queryNext and queryNextByPlanUnionHash consult only PlanV2Dao. Rows from
 * the two stores are never deduplicated against each other.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.PlanAccess;
import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.monitordb.dao.PlanDao;
import com.veldevel.ocp.perf.sql.monitordb.dao.PlanV2Dao;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlan;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Plan
 */
@Service
public class PlanDbAccessImpl implements PlanAccess {

    @Autowired
    private PlanDao planDao;
    @Autowired
    private PlanV2Dao planV2Dao;

    /**
     * Returns the merged rows of both stores unsorted, PlanDao rows first; the result is an empty
     * list, never null, when both sides are empty.
     */
    public List<PlanEntity> queryGroup(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Timestamp fromTimeIncluded, Integer timeout) {
        List<PlanEntity> planEntities = new ArrayList<>();
        List<PlanEntity> planEntities1 = planDao.queryGroup(collectTimeUs, obClusterId, clusterName, obTenantId,
                fromTimeIncluded, timeout);
        List<PlanEntity> planEntities2 = planV2Dao.queryGroup(collectTimeUs, obClusterId, clusterName, obTenantId,
                fromTimeIncluded, timeout);

        // isNotEmpty is false for null, so a DAO returning null adds nothing instead of making
        // addAll throw a NullPointerException.
        if (CollectionUtils.isNotEmpty(planEntities1)) {
            planEntities.addAll(planEntities1);
        }
        if (CollectionUtils.isNotEmpty(planEntities2)) {
            planEntities.addAll(planEntities2);
        }
        return planEntities;
    }

    /**
     * Each DAO applies limit on its own, so the merged, unsorted result can hold up to twice limit
     * rows; no trim is done here.
     */
    public List<PlanEntity> queryIncrementByTenant(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long startTimeUs, Long endTimeUs, Long limit, Integer timeout) {
        List<PlanEntity> planEntities = new ArrayList<>();
        List<PlanEntity> planEntities1 = planDao.queryIncrementByTenant(collectTimeUs, obClusterId, clusterName, obTenantId,
                startTimeUs, endTimeUs, limit, timeout);
        List<PlanEntity> planEntities2 = planV2Dao.queryIncrementByTenant(collectTimeUs, obClusterId, clusterName, obTenantId,
                startTimeUs, endTimeUs, limit, timeout);

        if (CollectionUtils.isNotEmpty(planEntities1)) {
            planEntities.addAll(planEntities1);
        }
        if (CollectionUtils.isNotEmpty(planEntities2)) {
            planEntities.addAll(planEntities2);
        }
        return planEntities;
    }

    @Override
    public List<PlanEntity> queryIncrementBySql(QueryPlan param) {
        List<PlanEntity> planEntities = new ArrayList<>();
        List<PlanEntity> planEntities1 = planDao.queryIncrementBySql(param);
        List<PlanEntity> planEntities2 = planV2Dao.queryIncrementBySql(param);
        if (CollectionUtils.isNotEmpty(planEntities1)) {
            planEntities.addAll(planEntities1);
        }
        if (CollectionUtils.isNotEmpty(planEntities2)) {
            planEntities.addAll(planEntities2);
        }
        // Both sides were fetched with the same param, so the merge can exceed its limit; sorting
        // newest first by firstLoadTime and truncating returns at most getLimit rows, e.g. limit
        // 10 with 7 and 6 rows fetched keeps the 10 latest of 13.
        return planEntities.stream()
                .sorted(Comparator.comparing(PlanEntity::getFirstLoadTime)
                        .reversed())
                .limit(param.getLimit().intValue())
                .collect(Collectors.toList());
    }

    public List<PlanEntity> queryBySqlAudit(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long obDbId, String sqlId, Integer timeout) {
        List<PlanEntity> planEntities = new ArrayList<>();
        List<PlanEntity> planEntities1 = planDao.queryBySqlAudit(collectTimeUs, obClusterId, clusterName, obTenantId,
                obDbId, sqlId, timeout);
        List<PlanEntity> planEntities2 = planV2Dao.queryBySqlAudit(collectTimeUs, obClusterId, clusterName, obTenantId,
                obDbId, sqlId, timeout);

        if (CollectionUtils.isNotEmpty(planEntities1)) {
            planEntities.addAll(planEntities1);
        }
        if (CollectionUtils.isNotEmpty(planEntities2)) {
            planEntities.addAll(planEntities2);
        }
        // Sorted newest first by firstLoadTime and not truncated; the stream sort is stable, so
        // rows with equal load times keep PlanDao rows ahead of PlanV2Dao rows.
        return planEntities.stream()
                .sorted(Comparator.comparing(PlanEntity::getFirstLoadTime)
                        .reversed())
                .collect(Collectors.toList());
    }

    public List<PlanEntity> queryIncrement(Long collectTimeUs, Long startTimeUs, Long endTimeUs, Long limit,
            Integer timeout) {
        List<PlanEntity> planEntities = new ArrayList<>();
        List<PlanEntity> planEntities1 = planDao.queryIncrement(collectTimeUs, startTimeUs, endTimeUs, limit, timeout);
        List<PlanEntity> planEntities2 = planV2Dao.queryIncrement(collectTimeUs, startTimeUs, endTimeUs, limit, timeout);

        if (CollectionUtils.isNotEmpty(planEntities1)) {
            planEntities.addAll(planEntities1);
        }
        if (CollectionUtils.isNotEmpty(planEntities2)) {
            planEntities.addAll(planEntities2);
        }
        // Unlike the other sorts, this one is ascending by firstLoadTime, so the limit keeps the
        // oldest rows, e.g. limit 5 over 4 plus 3 merged rows keeps the 5 earliest.
        return planEntities.stream()
                .sorted(Comparator.comparing(PlanEntity::getFirstLoadTime))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Prefers PlanV2Dao and queries PlanDao only when PlanV2Dao has no row, so a PlanV2Dao match
     * is returned even when PlanDao also holds one.
     */
    public PlanEntity queryLast(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs, Long endTimeUs,
            Integer timeout, Long planHash) {
        PlanEntity planEntity = planV2Dao.queryLast(collectTimeUs, obClusterId, clusterName, obTenantId, obDbId,
                obServerId, sqlId, type, startTimeUs, endTimeUs, timeout, planHash);
        if (planEntity != null) {
            return planEntity;
        }
        return planDao.queryLast(collectTimeUs, obClusterId, clusterName, obTenantId, obDbId,
                obServerId, sqlId, type, startTimeUs, endTimeUs, timeout, planHash);
    }

    /**
     * Same PlanV2Dao-first fallback as queryLast, keyed by planUnionHash instead of the numeric
     * planHash.
     */
    public PlanEntity queryLastByPlanUnionHash(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs,
            Long endTimeUs, Integer timeout, String planUnionHash) {
        PlanEntity planEntity = planV2Dao.queryLastByPlanUnionHash(collectTimeUs, obClusterId, clusterName, obTenantId, obDbId,
                obServerId, sqlId, type, startTimeUs, endTimeUs, timeout, planUnionHash);
        if (planEntity != null) {
            return planEntity;
        }
        return planDao.queryLastByPlanUnionHash(collectTimeUs, obClusterId, clusterName, obTenantId, obDbId,
                obServerId, sqlId, type, startTimeUs, endTimeUs, timeout, planUnionHash);
    }

    /**
     * Reads PlanV2Dao only; a null result is returned as is, with no PlanDao fallback.
     */
    public PlanEntity queryNext(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs, Long endTimeUs,
            Integer timeout, Long planHash) {
        return planV2Dao.queryNext(collectTimeUs, obClusterId, clusterName, obTenantId, obDbId,
                obServerId, sqlId, type, startTimeUs, endTimeUs, timeout, planHash);
    }

    /**
     * Like queryNext, only PlanV2Dao is consulted.
     */
    public PlanEntity queryNextByPlanUnionHash(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long obDbId, Long obServerId, String sqlId, Integer type, Long startTimeUs,
            Long endTimeUs, Integer timeout, String planUnionHash) {
        return planV2Dao.queryNextByPlanUnionHash(collectTimeUs, obClusterId, clusterName, obTenantId,
                obDbId, obServerId, sqlId, type, startTimeUs, endTimeUs, timeout, planUnionHash);
    }

    /**
     * Opposite order to queryLast: PlanDao is tried first and PlanV2Dao only when it returns null;
     * null comes back when neither store has the plan.
     */
    public PlanEntity querySingle(Long collectTimeUs, Long obClusterId, String clusterName, Long obTenantId,
            Long obServerId, Long obDbId, Long planId, Long firstLoadTime) {
        PlanEntity planEntity = planDao.querySingle(collectTimeUs, obClusterId, clusterName, obTenantId,
                obServerId, obDbId, planId, firstLoadTime);
        if (planEntity != null) {
            return planEntity;
        }

        return planV2Dao.querySingle(collectTimeUs, obClusterId, clusterName, obTenantId,
                obServerId, obDbId, planId, firstLoadTime);
    }

    /**
     * PlanDao first, then PlanV2Dao, matched by sqlId and planUnionHash rather than planId and
     * firstLoadTime.
     */
    public PlanEntity querySingleByPlanUnionHash(Long collectTimeUs, Long obClusterId, String clusterName,
            Long obTenantId, Long obServerId, Long obDbId, String sqlId, String planUnionHash) {
        PlanEntity planEntity = planDao.querySingleByPlanUnionHash(collectTimeUs, obClusterId, clusterName,
                obTenantId, obServerId, obDbId, sqlId, planUnionHash);
        if (planEntity != null) {
            return planEntity;
        }

        return planV2Dao.querySingleByPlanUnionHash(collectTimeUs, obClusterId, clusterName,
                obTenantId, obServerId, obDbId, sqlId, planUnionHash);
    }

}
