/*
 * Serves logical plan explain rows from a single store: each query object goes unchanged to
 * PlanLogicalExplainDao and its list comes back as is, with no merging, sorting or fallback,
 * unlike the physical explain access that reads two stores.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.PlanExplainAccess;
import com.veldevel.ocp.perf.sql.entity.PlanLogicalExplainEntity;
import com.veldevel.ocp.perf.sql.monitordb.dao.PlanLogicalExplainDao;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlanUnionHash;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlanLogicalExplainDbAccessImpl implements PlanExplainAccess<PlanLogicalExplainEntity> {

    @Autowired
    private PlanLogicalExplainDao planLogicalExplainDao;

    @Override
    public List<PlanLogicalExplainEntity> queryByPlan(QueryExplainByPlan query) {
        return planLogicalExplainDao.queryByPlan(query);
    }

    public List<PlanLogicalExplainEntity> queryByPlanUnionHash(QueryExplainByPlanUnionHash query) {
        return planLogicalExplainDao.queryByPlanUnionHash(query);
    }

    /**
     * Uses the same QueryExplainByPlanUnionHash type as queryByPlanUnionHash; the two differ only
     * in which DAO query they call.
     */
    @Override
    public List<PlanLogicalExplainEntity> queryByPlanUnionHashAndSqlId(QueryExplainByPlanUnionHash query) {
        return planLogicalExplainDao.queryByPlanUnionHashAndSqlId(query);
    }
}
