/*
 * Reads plan raw statistics kept in two stores, PlanRawStatDao and PlanRawStatV2Dao. The three
 * list queries call both DAOs with the same query object and concatenate the results, first store
 * before second, skipping null or empty sides, without sorting or deduplicating. The two
 * latest-record lookups reverse the preference: PlanRawStatV2Dao is asked first and PlanRawStatDao
 * only when it returns null.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.PlanRawStatAccess;
import com.veldevel.ocp.perf.sql.entity.PlanRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.dao.PlanRawStatDao;
import com.veldevel.ocp.perf.sql.monitordb.dao.PlanRawStatV2Dao;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlanUnionHash;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatBySql;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlanRawStatDbAccessImpl implements PlanRawStatAccess {

    @Autowired
    private PlanRawStatDao planRawStatDao;
    @Autowired
    private PlanRawStatV2Dao planRawStatV2Dao;

    @Override
    public List<PlanRawStatEntity> queryListBySql(QueryPlanRawStatBySql query) {
        // The result list is created fresh, so neither DAO's returned list is modified; it is
        // empty rather than null when both stores have nothing.
        List<PlanRawStatEntity> entities = new ArrayList<>();
        List<PlanRawStatEntity> entities1 = planRawStatDao.queryListBySql(query);
        List<PlanRawStatEntity> entities2 = planRawStatV2Dao.queryListBySql(query);

        // The commons-collections isNotEmpty is false for null, so a DAO returning null adds
        // nothing instead of throwing.
        if (CollectionUtils.isNotEmpty(entities1)) {
            entities.addAll(entities1);
        }
        if (CollectionUtils.isNotEmpty(entities2)) {
            entities.addAll(entities2);
        }
        return entities;
    }

    @Override
    public List<PlanRawStatEntity> queryListByPlan(QueryPlanRawStatByPlan query) {
        List<PlanRawStatEntity> entities = new ArrayList<>();
        List<PlanRawStatEntity> entities1 = planRawStatDao.queryListByPlan(query);
        List<PlanRawStatEntity> entities2 = planRawStatV2Dao.queryListByPlan(query);

        if (CollectionUtils.isNotEmpty(entities1)) {
            entities.addAll(entities1);
        }
        if (CollectionUtils.isNotEmpty(entities2)) {
            entities.addAll(entities2);
        }
        return entities;
    }

    @Override
    public List<PlanRawStatEntity> queryListByPlanUnionHash(QueryPlanRawStatByPlanUnionHash query) {
        List<PlanRawStatEntity> entities = new ArrayList<>();
        List<PlanRawStatEntity> entities1 = planRawStatDao.queryListByPlanUnionHash(query);
        List<PlanRawStatEntity> entities2 = planRawStatV2Dao.queryListByPlanUnionHash(query);

        if (CollectionUtils.isNotEmpty(entities1)) {
            entities.addAll(entities1);
        }
        if (CollectionUtils.isNotEmpty(entities2)) {
            entities.addAll(entities2);
        }
        return entities;
    }

    /**
     * A PlanRawStatV2Dao hit is returned without consulting PlanRawStatDao, which is read only on
     * a miss; null comes back when both miss.
     */
    @Override
    public PlanRawStatEntity queryLatestByPlan(QueryPlanRawStatByPlan query) {
        PlanRawStatEntity planRawStatEntity = planRawStatV2Dao.queryLatestByPlan(query);
        if (planRawStatEntity != null) {
            return planRawStatEntity;
        }
        return planRawStatDao.queryLatestByPlan(query);
    }

    @Override
    public PlanRawStatEntity queryLatestByPlanUnionHash(QueryPlanRawStatByPlanUnionHash query) {
        // Same PlanRawStatV2Dao-first fallback as queryLatestByPlan, selected by plan union hash.
        PlanRawStatEntity planRawStatEntity = planRawStatV2Dao.queryLatestByPlanUnionHash(query);
        if (planRawStatEntity != null) {
            return planRawStatEntity;
        }
        return planRawStatDao.queryLatestByPlanUnionHash(query);
    }
}
