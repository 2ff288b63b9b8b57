/*
 * Serves physical plan explain rows that live in two stores, PlanExplainDao and PlanExplainV2Dao.
 * Each of the three queries sends the same query object to both DAOs and returns one list with the
 * first store's rows ahead of the second's, unsorted and not deduplicated. Spring's
 * CollectionUtils.isEmpty treats null and empty the same, so a side that returns null is skipped
 * instead of breaking addAll.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.PlanExplainAccess;
import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.monitordb.dao.PlanExplainDao;
import com.veldevel.ocp.perf.sql.monitordb.dao.PlanExplainV2Dao;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlanUnionHash;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PlanPhysicalExplainDbAccessImpl implements PlanExplainAccess<PlanPhysicalExplainEntity> {

    @Autowired
    private PlanExplainDao planExplainDao;
    @Autowired
    private PlanExplainV2Dao planExplainV2Dao;

    @Override
    public List<PlanPhysicalExplainEntity> queryByPlan(QueryExplainByPlan query) {
        // Both DAOs are always called, even when the first returns rows, so the result always
        // reflects both stores.
        List<PlanPhysicalExplainEntity> planExplainEntities = new ArrayList<>();
        List<PlanPhysicalExplainEntity> planExplainEntities1 = planExplainDao.queryByPlan(query);
        List<PlanPhysicalExplainEntity> planExplainEntities2 = planExplainV2Dao.queryByPlan(query);

        // Skips the first store's result when null or empty; with both sides empty the method
        // returns an empty list, never null.
        if (!CollectionUtils.isEmpty(planExplainEntities1)) {
            planExplainEntities.addAll(planExplainEntities1);
        }
        if (!CollectionUtils.isEmpty(planExplainEntities2)) {
            planExplainEntities.addAll(planExplainEntities2);
        }
        return planExplainEntities;
    }

    /**
     * Same merge as queryByPlan, keyed by plan union hash; with 3 rows from PlanExplainDao and 2
     * from PlanExplainV2Dao the result holds 5 rows, the 3 first.
     */
    public List<PlanPhysicalExplainEntity> queryByPlanUnionHash(QueryExplainByPlanUnionHash query) {
        List<PlanPhysicalExplainEntity> planExplainEntities = new ArrayList<>();
        List<PlanPhysicalExplainEntity> planExplainEntities1 = planExplainDao.queryByPlanUnionHash(query);
        List<PlanPhysicalExplainEntity> planExplainEntities2 = planExplainV2Dao.queryByPlanUnionHash(query);

        if (!CollectionUtils.isEmpty(planExplainEntities1)) {
            planExplainEntities.addAll(planExplainEntities1);
        }
        if (!CollectionUtils.isEmpty(planExplainEntities2)) {
            planExplainEntities.addAll(planExplainEntities2);
        }
        return planExplainEntities;
    }

    @Override
    public List<PlanPhysicalExplainEntity> queryByPlanUnionHashAndSqlId(QueryExplainByPlanUnionHash query) {
        List<PlanPhysicalExplainEntity> planExplainEntities = new ArrayList<>();
        List<PlanPhysicalExplainEntity> planExplainEntities1 = planExplainDao.queryByPlanUnionHashAndSqlId(query);
        List<PlanPhysicalExplainEntity> planExplainEntities2 = planExplainV2Dao.queryByPlanUnionHashAndSqlId(query);

        if (!CollectionUtils.isEmpty(planExplainEntities1)) {
            planExplainEntities.addAll(planExplainEntities1);
        }
        if (!CollectionUtils.isEmpty(planExplainEntities2)) {
            planExplainEntities.addAll(planExplainEntities2);
        }
        return planExplainEntities;
    }
}
