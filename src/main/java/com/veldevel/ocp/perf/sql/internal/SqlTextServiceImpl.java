/*
 * Looks up stored SQL text records by cluster, tenant, database, SQL id and a time window aligned
 * to whole days, and maps them to SqlText or SqlInfo models. Each window starts at the UTC start
 * of its first day and, on most paths, ends at the start of the day after the last one. For
 * dynamic SQL the requested id is first resolved to a real SQL id through the dynamic SQL access,
 * and the full text is parameterized again. The resulting statement is then used to parse table
 * names and to decide outline support by server version. Batch lookups go through the SQL info
 * cache, keyed by day.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.perf.sql.SqlInfoCacheService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.SqlTextService;
import com.veldevel.ocp.perf.sql.access.DynamicSqlAccess;
import com.veldevel.ocp.perf.sql.access.SqlTextAccess;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.internal.util.SqlStatMapper;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.model.SqlText;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextAny;
import com.veldevel.ocp.perf.sql.param.BatchQuerySqlTextParam;
import com.veldevel.ocp.perf.sql.param.QuerySqlTextParam;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SqlTextServiceImpl implements SqlTextService {
    /**
     * Verbs searched case-insensitively by supportOutline on older server versions.
     */
    private static final Set<String> DML_VERBS =
            new HashSet<String>(Arrays.asList("select", "update", "replace", "delete", "insert"));
    /**
     * In getAny, statements at or above this length are parameterized again from the full text
     * rather than reused.
     */
    private static final int MAX_STATEMENT_LENGTH_IN_OB = 4096;
    @Autowired
    private SqlStatProperties properties;

    @Autowired
    private SqlStatContextServiceImpl contextService;

    @Autowired
    private SqlTextAccess sqlTextDao;

    @Autowired
    private SqlInfoCacheService sqlInfoCacheService;

    @Autowired
    private DynamicSqlAccess dynamicSqlDao;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Override
    public SqlText getAny(QuerySqlTextParam param) {
        SqlStatDataContext context = contextService.getContext(param.clusterId, param.tenantId, null);
        return getAny(context, param);
    }

    /**
     * Builds the query from the audit entity's own ids and window and returns null when no text is
     * stored; otherwise it looks up the cluster and then the tenant to fill the tenant fields.
     */
    public SqlInfo getAny(SqlAuditRawStatEntity entity) {
        QuerySqlTextAny query = buildQuerySqlText(entity);
        SqlTextEntity sqlTextEntity = sqlTextDao.queryAny(query);
        log.debug("got entity:{}, with:{}", sqlTextEntity, query);
        if (sqlTextEntity == null) {
            return null;
        }
        // The cluster is found by name and OB cluster id, and its id then selects the tenant;
        // mapToSqlInfo reads the tenant's cluster, name, id and mode.
        ObClusterEntity obClusterEntity = this.clusterDaoManager.nullSafeGetByNameAndObClusterId(
                entity.getClusterName(),
                entity.getObClusterId());
        ObTenantEntity tenantEntity = this.tenantDaoManager.nullSafeGetTenant(
                obClusterEntity.getId(), entity.obTenantId);
        return mapToSqlInfo(sqlTextEntity, tenantEntity);
    }

    public SqlText getAny(SqlStatDataContext context, QuerySqlTextParam param) {
        // Any exception during lookup or parsing is logged as a warning and yields null instead of
        // propagating.
        try {
            log.info("query sql info with:{}", param);
            QuerySqlTextAny query = buildQuerySqlText(param, context);
            SqlTextEntity entity = sqlTextDao.queryAny(query);
            log.info("query out record :{}， with:{}", entity, query);
            if (entity == null) {
                return null;
            }
            SqlText sqlText = SqlStatMapper.mapToModel(entity);

            // For dynamic sql, re-parameterize the full text into the statement
            if (param.isDynamicSql()) {
                String sql = SqlStatUtils.safeParameterizeSqlLiteral(context.getMode(), sqlText.getFulltext(),
                        properties.isDisplayParseFailedSql(), properties.isUseAntlr(), false,
                        true);
                sqlText.setStatement(sql);
            }

            String sql;
            // A statement is reused only if it is not blank and shorter than 4096 characters; a
            // 5000-character statement, for example, is parameterized again from the full text.
            if (StringUtils.isNotBlank(sqlText.getStatement()) && sqlText.getStatement().length()
                    < MAX_STATEMENT_LENGTH_IN_OB) {
                sql = sqlText.getStatement();
            } else {
                log.info("begin to parameterize sql, tenant mode:{}", context.getMode());
                sql = SqlStatUtils.safeParameterizeSqlLiteral(
                        context.getMode(),
                        sqlText.getFulltext(),
                        properties.isDisplayParseFailedSql(),
                        properties.isUseAntlr());
                // A blank result, or one identical to the full text, is treated as a failed parse,
                // and the stored statement is kept when it is not blank.
                if (com.veldevel.ocp.common.util.StringUtils.isBlank(sql) || sql.equals(sqlText.getFulltext())) {
                    if (com.veldevel.ocp.common.util.StringUtils.isNotBlank(sqlText.getStatement())) {
                        log.info("parse failed, use default statement");
                        sql = sqlText.getStatement();
                    }
                }
                // Only this branch writes the statement back, because the reuse branch already
                // holds it.
                sqlText.setStatement(sql);
            }
            // The full text is replaced by the parameterized statement, so table parsing and the
            // outline check below work on the statement, and callers get no raw text from this
            // method.
            sqlText.setFulltext(sql);
            sqlText.setDbName(entity.dbName);

            if (param.isParseTable()) {
                log.info("parse tables");
                sqlText.setTables(SqlStatUtils.getTableNameFromSql(sqlText.getFulltext(), context.getMode()));
            } else {
                log.info("skip parsing tables");
            }
            sqlText.setSupportOutline(supportOutline(sqlText.getFulltext(), context));
            // The requested id is set back, so a dynamic SQL caller sees its own id rather than
            // the resolved real id.
            sqlText.setSqlId(param.getSqlId());

            sqlText.setUserName(entity.getUserName());
            sqlText.setSqlType(entity.getSqlType());
            return sqlText;
        } catch (Exception e) {
            log.warn("Failed to get sql text", e);
            return null;
        }
    }

    /**
     * Expands each requested id over every UTC day the interval touches, then asks the cache for
     * those day buckets; an interval from day one 10:00 to day three 03:00 fills the keys for days
     * one, two and three.
     */
    public Set<SqlText> batchGetSqlText(BatchQuerySqlTextParam param) {
        SqlStatDataContext context = contextService.getContext(param.clusterId, param.tenantId, null);
        Map<Instant, Set<String>> sqlIdMap = new HashMap<>();
        param.sqlList.forEach(s -> {
            Instant start = TimeUtils.atUtcStartOfDay(param.interval.getStart());
            Instant end = param.interval.getEnd();
            while (start.isBefore(end)) {
                // start already sits at a day start, so the key used by putIfAbsent and the key
                // used by get are the same.
                sqlIdMap.putIfAbsent(TimeUtils.atUtcStartOfDay(start), new HashSet<>());
                // Only the right element of each list entry is collected.
                sqlIdMap.get(start).add(s.getRight());
                start = start.plus(1L, ChronoUnit.DAYS);
            }
        });
        Map<Instant, Map<SqlInfoCacheService.EntryKey, SqlInfo>> sqlInfoMap = sqlInfoCacheService.getSqlInfoMap(
                context, sqlIdMap);
        // All days' entries are flattened into one set, so entries that SqlText treats as equal
        // merge; the full text is included only when returnFullText is set.
        return sqlInfoMap.values().stream().map(Map::values).flatMap(Collection::stream).map(
                info -> SqlText.builder().sqlId(info.getSqlId()).statement(info.getStatement())
                        .dbName(info.getDbName()).fulltext(param.returnFullText ? info.getSqlText() : null).build())
                .collect(Collectors.toSet());

    }

    /**
     * Searches only the window from today's UTC start of day to two days later, using the
     * context's cluster and tenant ids.
     */
    public SqlInfo get(SqlStatDataContext context, String dbName, String sqlId) {
        long startTimeUs = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(OffsetDateTime.now()));
        long endTimeUs = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(OffsetDateTime.now()).plusDays(2));
        QuerySqlTextAny query = QuerySqlTextAny.builder()
                .timeout(properties.getQueryTimeout())
                .startTimeUs(startTimeUs)
                .endTimeUs(endTimeUs)
                .obClusterId(context.obClusterId)
                .clusterName(context.clusterName)
                .obTenantId(context.obTenantId)
                .dbName(dbName)
                .sqlId(sqlId)
                .build();
        SqlTextEntity sqlTextEntity = sqlTextDao.queryAny(query);
        log.debug("got entity:{}, with:{}", sqlTextEntity, query);
        if (sqlTextEntity == null) {
            return null;
        }
        ObClusterEntity obClusterEntity = this.clusterDaoManager.nullSafeGetByNameAndObClusterId(
                context.getClusterName(),
                context.getObClusterId());
        ObTenantEntity tenantEntity = this.tenantDaoManager.nullSafeGetTenant(
                obClusterEntity.getId(), context.obTenantId);
        return mapToSqlInfo(sqlTextEntity, tenantEntity);
    }

    /**
     * Lists every real SQL id that the dynamic SQL access links to the given id within the
     * day-aligned interval.
     */
    public List<String> listSqlIdForDynamicSql(QuerySqlTextParam param) {
        SqlStatDataContext context = contextService.getContext(param.clusterId, param.tenantId, null);
        long startTimeUs = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(param.interval.getStart()));
        // The end moves to the start of the day after its own day, so the last day is fully
        // covered; an end at 15:00, for example, becomes the next day's 00:00.
        long endTimeUs = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(param.interval.getEnd()).plus(1, ChronoUnit.DAYS));
        log.info("get real sql id for:{}", param.sqlId);
        return dynamicSqlDao.listSqlIdByStatementId(context.obClusterId, context.clusterName, context.obTenantId,
                param.dbName, param.sqlId, startTimeUs, endTimeUs);
    }

    /**
     * Uses the same window as listSqlIdForDynamicSql, so resolving a dynamic id searches the same
     * days.
     */
    private QuerySqlTextAny buildQuerySqlText(QuerySqlTextParam param, SqlStatDataContext context) {
        long startTimeUs = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(param.interval.getStart()));
        long endTimeUs = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(param.interval.getEnd()).plus(1, ChronoUnit.DAYS));
        QuerySqlTextAny.Builder builder = QuerySqlTextAny.builder()
                .timeout(properties.getQueryTimeout())
                .startTimeUs(startTimeUs)
                .endTimeUs(endTimeUs)
                .obClusterId(context.obClusterId)
                .clusterName(context.clusterName)
                .dbName(param.dbName)
                .obTenantId(context.obTenantId);

        if (param.isDynamicSql()) {
            log.info("get real sql id for:{}", param.sqlId);
            String sqlId = dynamicSqlDao.getAnySqlIdByStatementId(context.obClusterId, context.clusterName,
                    context.obTenantId, param.dbName,
                    param.sqlId, startTimeUs, endTimeUs);
            return builder.sqlId(sqlId).build();
        } else {
            // The non-dynamic branch also passes the dynamicSql flag along and sets dbName a
            // second time.
            return builder.sqlId(param.sqlId).dynamicSql(param.dynamicSql).dbName(param.dbName).build();
        }
    }

    /**
     * Builds the same kind of day-aligned window from the audit entity's times, and filters by
     * database id instead of database name.
     */
    private QuerySqlTextAny buildQuerySqlText(SqlAuditRawStatEntity entity) {
        long startTimeUs = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(entity.startTimeUs));
        long endTimeUs = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(entity.endTimeUs).plus(1, ChronoUnit.DAYS));
        return QuerySqlTextAny.builder()
                .timeout(properties.getQueryTimeout())
                .startTimeUs(startTimeUs)
                .endTimeUs(endTimeUs)
                .obClusterId(entity.obClusterId)
                .clusterName(entity.clusterName)
                .obTenantId(entity.obTenantId)
                .obDbId(entity.obDbId)
                .sqlId(entity.sqlId)
                .build();
    }

    private boolean supportOutline(String text, SqlStatDataContext context) {
        // Servers with a version after 2.2.70 are reported as supporting outlines without checking
        // the text.
        if (ObSdkUtils.versionAfter(context.obVersion, "2.2.70")) {
            return true;
        }
        // Older versions: a DML verb followed by a space (or at the end of the text) means no outline support
        int idx = -1;
        // A verb that appears and is followed by a space, or that ends the text, returns false at
        // once; for example "SELECT 1" gives false.
        for (String verb : DML_VERBS) {
            idx = StringUtils.indexOfIgnoreCase(text, verb);
            if (idx >= 0 && (idx + verb.length() >= text.length() || text.charAt(idx + verb.length()) == ' ')) {
                return false;
            }
        }
        // After the loop, idx holds only the result for the verb checked last, and the HashSet's
        // iteration order decides which verb that is.
        return idx >= 0;
    }

    /**
     * Cluster and tenant fields come from the tenant entity, and the rest come from the text
     * record.
     */
    private SqlInfo mapToSqlInfo(SqlTextEntity sqlTextEntity, ObTenantEntity tenantEntity) {
        SqlInfo.SqlInfoBuilder builder = SqlInfo.builder()
                .clusterId(tenantEntity.getClusterId())
                .clusterName(tenantEntity.getObCluster().getName())
                .dbId(sqlTextEntity.obDbId)
                .createTime(sqlTextEntity.createTime)
                .serverId(sqlTextEntity.obServerId)
                .statement(sqlTextEntity.getStatement())
                .sqlText(sqlTextEntity.getSqlText())
                .sqlId(sqlTextEntity.getSqlId())
                .dbName(sqlTextEntity.getDbName())
                .userName(sqlTextEntity.getUserName())
                .tenantName(tenantEntity.getName())
                .tenantId(tenantEntity.getId())
                .mode(tenantEntity.getMode());
        // The table list is decoded from JSON only when the stored string is not empty; otherwise
        // it stays unset.
        if (com.veldevel.ocp.common.util.StringUtils.isNotEmpty(sqlTextEntity.getTableList())) {
            builder.tableList(JsonUtils.fromJsonList(sqlTextEntity.getTableList(),
                    SqlStatUtils.PerfSqlStatTable.class));
        }
        return builder.build();
    }
}
