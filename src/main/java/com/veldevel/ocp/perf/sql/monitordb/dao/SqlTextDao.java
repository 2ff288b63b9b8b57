/*
 * Reads SQL text rows: grouped lists, any single match, lookups by a list of SQL ids, unparsed
 * texts per tenant up to a limit with a timeout, new-SQL stats, and SQLs first seen in one window
 * compared with an earlier window.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.model.NewSqlLabelStat;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryNewSqlParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextAny;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextGroup;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextListBySqlIds;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SqlTextDao {

    List<SqlTextEntity> queryGroup(QuerySqlTextGroup query);

    /**
     * Returns one entity or null, and MyBatis throws if the statement yields more than one row.
     */
    SqlTextEntity queryAny(QuerySqlTextAny query);

    List<SqlTextEntity> queryBySqlIds(QuerySqlTextListBySqlIds query);

    /**
     * limit and timeout are boxed Integers, so a null from the caller reaches the mapped statement
     * as null.
     */
    List<SqlTextEntity> listUnparsedSqlByTenant(Long obClusterId, String clusterName, Long obTenantId,
            Long collectTimeUs, Integer limit, Integer timeout);

    List<SqlAuditRawStatEntity> listNewSqlStat(QueryNewSqlParam param);

    /**
     * Every time bound is a Long, with a compare start and compare collect start for the earlier
     * window. The Map from Long to String is handed to the mapped statement as given.
     */
    List<NewSqlLabelStat> getNewSql(Long obClusterId, String clusterName, Long obTenantId, Long startTime,
            Long endTime, Long startCollectTime, Long endCollectTime, Long compareStartTime,
            Long compareStartCollectTime, Map<Long, String> sqlMap);
}
