/*
 * Answers the slow SQL query of one tenant in two steps. It first resolves the cluster and tenant
 * into a stat context, then asks the sample store for rows grouped by database, user and sql id.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.perf.sql.SqlAuditSampleService;
import com.veldevel.ocp.perf.sql.SqlStatContextService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.access.SqlAuditSampleDataAccess;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlAuditSampleServiceImpl implements SqlAuditSampleService {

    @Autowired
    private SqlStatContextService contextService;

    @Autowired
    private SqlAuditSampleDataAccess sampleDao;

    /**
     * The tenant's slow SQL in the window, one entry per SQL, inner SQL included as in the
     * per-tenant slow SQL counts.
     */
    @Override
    public List<SqlAuditRawStatEntity> slowSql(QueryTopSqlParam param) {
        // The context supplies the cluster and tenant ids of the monitored database, which the
        // query uses in place of the ids in param; the third argument is passed as null.
        SqlStatDataContext context = contextService.getContext(param.getClusterId(), param.getTenantId(), null);
        // Both window bounds go to the query in microseconds through TimeUtils.toUs.
        return sampleDao.queryGroupByDbUserSqlId(QuerySqlAuditSampleGroupBy.builder()
                .obClusterId(context.obClusterId)
                .clusterName(context.clusterName)
                .obTenantId(context.obTenantId)
                .startTimeUs(TimeUtils.toUs(param.getStartTime()))
                .endTimeUs(TimeUtils.toUs(param.getEndTime()))
                .includeInner(true)
                .build());
    }
}
