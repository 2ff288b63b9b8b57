/*
 * Runs fixed read and write checks against the performance data access layer, using a database
 * that already holds rows for the hard-coded cluster, tenant, SQL and time values. Each method
 * builds query parameters, calls one or more access beans and checks the rows with commons-lang3
 * Validate. A failed check throws instead of returning a status. Spring injects the access beans
 * into fields, and the methods share no other state. testAll runs the raw SQL audit checks, which
 * first check collection progress. Several methods write rows (diagnosis tasks, snapshot error
 * info, diagnosis entities, SQL text copies, generated audit stats) and then read them back, so
 * the order of calls inside each method matters.
 */
package com.veldevel.ocp.perf.sql.internal.testCloudApi;

import com.veldevel.ocp.common.lang.pattern.Standard;
import com.veldevel.ocp.perf.data.access.diag.ObHistSnapshotAccess;
import com.veldevel.ocp.perf.data.access.diag.OcpPerfSqlDiagnosisTaskAccess;
import com.veldevel.ocp.perf.data.access.diag.SqlAuditStatAccess;
import com.veldevel.ocp.perf.data.access.diag.SqlAuditStatSummaryAccess;
import com.veldevel.ocp.perf.data.access.diag.SqlDiagnosisAccess;
import com.veldevel.ocp.perf.data.access.sql.PlanAccess;
import com.veldevel.ocp.perf.data.access.sql.PlanExplainAccess;
import com.veldevel.ocp.perf.data.access.sql.PlanRawStatAccess;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditRawStatAccess;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditSampleDataAccess;
import com.veldevel.ocp.perf.data.access.sql.SqlTextAccess;
import com.veldevel.ocp.perf.data.access.sql.StatServerProgressAccess;
import com.veldevel.ocp.perf.platform.internal.access.meta.MetaInfoAccessService;
import com.veldevel.ocp.perf.sql.TestApiService;
import com.veldevel.ocp.perf.sql.diag.entity.ObHistSnapshotEntity;
import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;
import com.veldevel.ocp.perf.sql.diag.param.DiagnosisQueryParam;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditSqlSummeryQueryParam;
import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.entity.PlanRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.entity.StatServerProgressEntity;
import com.veldevel.ocp.perf.sql.entity.TenantAnomalySqlStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatBySql;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleEntityParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleList;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextAny;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextGroup;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextListBySqlIds;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditRawStatBatch;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean so the annotated fields below are filled before any method runs.
 */
@Service
public class  TestApiServiceImpl implements TestApiService {

    @Resource(name = "planPhysicalExplainDbAccessImpl")
    private PlanExplainAccess<PlanPhysicalExplainEntity> planExplainAccess;

    /**
     * Shared by the raw stat list and group queries, the min and max time lookups, and the batch
     * save and server-side rollup in test.
     */
    @Autowired
    SqlAuditRawStatAccess sqlAuditRawStatAccess;

    @Autowired
    private PlanAccess planDao;

    @Autowired
    private MetaInfoAccessService metaInfoAccessService;

    @Autowired
    private StatServerProgressAccess progressAccess;

    @Autowired
    private SqlTextAccess textAccess;

    @Autowired
    private PlanRawStatAccess planRawStatAccess;

    @Autowired
    private SqlAuditStatSummaryAccess sqlAuditStatSummaryAccess;
    @Autowired
    SqlDiagnosisAccess sqlDiagnosisAccess;
    @Autowired
    SqlAuditStatAccess sqlAuditStatAccess;

    @Autowired
    SqlAuditSampleDataAccess sqlAuditSampleDataAccess;

    @Autowired
    ObHistSnapshotAccess snapshotAccess;

    @Autowired
    OcpPerfSqlDiagnosisTaskAccess sqlDiagnosisTaskAccess;

    /**
     * Runs test_sqlAuditDiag, which runs testProgress before its own queries, so a missing
     * progress row stops the audit queries from running.
     */
    public void testAll() {
        //test sql audit
        test_sqlAuditDiag();
    }


    /**
     * Checks that raw audit stats can be listed across several sqlIds and grouped by one sqlId for
     * the same cluster 4, obcluster and tenant 1001.
     */
    private void test_sqlAuditDiag() {
        // If no progress rows exist for the two audit stat keys, Validate throws here and no raw
        // stat query runs.
        testProgress();
        // The window end minus start is 1662955904000001 - 1661955336000000 = 1,000,568,000,001
        // us. The single sqlId is also the last entry of sqlIds.
        QuerySqlAuditRawStatList query = QuerySqlAuditRawStatList.builder()
                .sqlId("3CD949716CDB315CD79240C80034E1E9")
                .batchSize(100L)
                .endTimeUs(1662955904000001L)
                .clusterName("obcluster")
                .level(0)
                .obClusterId(4L)
                .obTenantId(1001L)
                .startTimeUs(1661955336000000L)
                .maxRetryCount(0L)
                .partitionCount(1L)
                .execPs(1.0)
                .cpuTimeUs(1L)
                .obDbId(1100611139404776L)
                .sqlIds(Arrays.asList("6CE3107B0430F8CA5AAE8B5094ECD255", "6E05C3DCE4D418C927918CDB62A01141", "3CD949716CDB315CD79240C80034E1E9"))
                .build();
        List<SqlAuditRawStatEntity> result = sqlAuditRawStatAccess.queryForUpdateWithUnnecessaryPartitionDetection(query);
        // Validate.isTrue throws IllegalArgumentException on false, so this size check must come
        // before get(0) on the next line.
        Validate.isTrue(result.size() > 0);
        Validate.isTrue(result.get(0).clusterName.equals("obcluster"));

        // The window is narrower than the list query's but has the same start: 1661955904000001 -
        // 1661955336000000 = 568,000,001 us, about 568 s.
        QuerySqlAuditRawStatGroupBy groupBy = QuerySqlAuditRawStatGroupBy.builder()
                .sqlId("3CD949716CDB315CD79240C80034E1E9")
                .endTimeUs(1661955904000001L)
                .level(0)
                .clusterName("obcluster")
                .obClusterId(4L)
                .obTenantId(1001L)
                .startTimeUs(1661955336000000L).build();
        // result is reassigned, so the checks below apply only to the grouped rows.
        result = sqlAuditRawStatAccess.queryGroupBySqlId(groupBy);
        Validate.isTrue(result.size() > 0);
        Validate.isTrue(result.get(0).clusterName.equals("obcluster"));

    }

    /**
     * Saves a diagnosis task and reads it back by name, moves its status from FAILED to EXPIRED,
     * then checks that the last execute time equals the saved end interval.
     */
    private void test_diagTask() {

        // The status starts as FAILED so the first read can be told apart from the EXPIRED state
        // set later. endIntervalTime 10 is the value every later check compares against.
        OcpPerfSqlDiagnosisTaskEntity entity = OcpPerfSqlDiagnosisTaskEntity.builder().beginIntervalTime(4L).endIntervalTime(10L)
                .taskName("HelloTest").executor("xxx").status(ObPerfTaskStatus.FAILED).build();
        sqlDiagnosisTaskAccess.save(entity);

        // The lookup is by task name only, so it finds the row just saved as long as that row is
        // the latest execution for HelloTest.
        OcpPerfSqlDiagnosisTaskEntity result = sqlDiagnosisTaskAccess.getLastExecutionForUpdate("HelloTest");
        Validate.isTrue(result.getEndIntervalTime().equals(10L));
        Validate.isTrue(result.getStatus().equals(ObPerfTaskStatus.FAILED));

        // This passes the original entity, whose in-memory status is still FAILED. The following
        // read expects the stored status to be EXPIRED while endIntervalTime stays 10.
        sqlDiagnosisTaskAccess.compareAndSetStatus(entity, ObPerfTaskStatus.EXPIRED);
        result = sqlDiagnosisTaskAccess.getLastExecutionForUpdate("HelloTest");
        Validate.isTrue(result.getEndIntervalTime().equals(10L));
        Validate.isTrue(result.getStatus().equals(ObPerfTaskStatus.EXPIRED));
        // The returned Long must equal endIntervalTime, 10. A null return throws
        // NullPointerException at equals.
        Long time = sqlDiagnosisTaskAccess.getLastExecuteTime("HelloTest");
        Validate.isTrue(time.equals(entity.getEndIntervalTime()));

    }

    /**
     * Reads, updates and lists snapshots for cluster 100, then looks up obcluster snapshots by id
     * range and by time.
     */
    private void test_snapshot() {

        // This entity only holds expected values and is never passed to snapshotAccess. The reads
        // below expect a stored snapshot for cluster 100 with id 1000 and endIntervalTime 8.
        ObHistSnapshotEntity entity = ObHistSnapshotEntity.builder()
                .beginIntervalTime(5L)
                .clusterId(100L)
                .clusterName("sampleuser")
                .snapshotId(1000L)
                .endIntervalTime(8L)
                .errorInfo("")
                .errorCount(0L)
                .flushElapsed(4L)
                .obClusterId(100L)
                .taskInstanceId(100L)
                .version(100L)
                .build();
        ObHistSnapshotEntity result = snapshotAccess.getLatestSnapshot(100L);

        Validate.isTrue(result.getEndIntervalTime().equals(entity.getEndIntervalTime()));
        Validate.isTrue(result.getSnapshotId().equals(entity.getSnapshotId()));

        // The arguments match the expected entity (cluster 100, snapshot 1000), plus error count 3
        // and text Fail, and the next read must see both.
        snapshotAccess.updateErrorInfo(100L, 1000L, 3L, "Fail");
        result = snapshotAccess.getLatestSnapshot(100L);
        Validate.isTrue(result.getErrorCount().equals(3L));
        // Only the first four characters are compared, so stored error text may continue after
        // Fail. substring throws if fewer than four characters come back.
        Validate.isTrue("Fail".equals(result.getErrorInfo().substring(0,4)));

        // The direct lookup by cluster and id must agree with the latest-snapshot read above.
        result = snapshotAccess.getSnapshot(100L, 1000L);
        Validate.isTrue(result.getEndIntervalTime().equals(entity.getEndIntervalTime()));
        Validate.isTrue(result.getSnapshotId().equals(entity.getSnapshotId()));

        // This asks for ids 1000 and 999 and expects one row, so snapshot 999 must not exist for
        // cluster 100.
        List<ObHistSnapshotEntity> list = snapshotAccess.listSnapshotAscIn(100L, Arrays.asList(1000L, 999L));
        Validate.isTrue(list.size() == 1);
        result = list.get(0);
        Validate.isTrue(result.getEndIntervalTime().equals(entity.getEndIntervalTime()));
        Validate.isTrue(result.getSnapshotId().equals(entity.getSnapshotId()));

        // Exactly two snapshots must match these three arguments, and the first must belong to
        // obcluster, unlike the cluster 100 rows above.
        list = snapshotAccess.listSnapshotBetween(4L, 291L, 293L);
        Validate.isTrue(list.size() == 2);

        result = list.get(0);
        Validate.isTrue("obcluster".equals(result.getClusterName()));

        // The time argument is in microseconds like the other bounds, and the matched snapshot
        // must belong to obcluster.
        result = snapshotAccess.getAutoGeneratedSnapshotByTime(4L, "obcluster", 1660716060064004L);
        Validate.isTrue("obcluster".equals(result.getClusterName()));
    }

    /**
     * Checks slow SQL samples in one window through grouped, listed, counted and single-trace
     * queries.
     */
    public void test_slowSql() {

        // The window is 1661046974000000 - 1661042734000000 = 4,240,000,000 us, or 4240 s. The
        // same bounds and ids are reused by every query in this method.
        QuerySqlAuditSampleGroupBy param = QuerySqlAuditSampleGroupBy.builder()
                .obClusterId(4L)
                .clusterName("obcluster")
                .endTimeUs(1661046974000000L)
                .startTimeUs(1661042734000000L)
                .obTenantId(1001L)
                .build();
        List<SqlAuditRawStatEntity> result = sqlAuditSampleDataAccess.queryGroupByDbUserSqlId(param);

        // Validate.notEmpty throws NullPointerException on null and IllegalArgumentException on an
        // empty list, so get(0) below runs only with at least one row.
        Validate.notEmpty(result);
        Validate.isTrue(result.get(0).clusterName.equals("obcluster"));

        // Adds the cause value slow and one sqlId on top of the grouping filters.
        QuerySqlAuditSampleList request = QuerySqlAuditSampleList.builder()
                .obClusterId(4L)
                .clusterName("obcluster")
                .endTimeUs(1661046974000000L)
                .startTimeUs(1661042734000000L)
                .obTenantId(1001L)
                .cause("slow")
                .sqlId("32BA9824BA2E9D0261244BFD72C426E3")
                .build();
        List<SqlAuditSampleEntity> entities = sqlAuditSampleDataAccess.queryList(request);
        Validate.notEmpty(entities);
        Validate.isTrue(entities.get(0).clusterName.equals("obcluster"));

        // This count reuses the grouping parameter rather than the list request, so the cause and
        // sqlId filters do not apply to it.
        Integer count = sqlAuditSampleDataAccess.queryCount(param);
        Validate.isTrue(count > 0);

        // Picks one sample by trace id inside the same window and sqlId. Its cause type must be
        // zero or above.
        QuerySqlAuditSampleEntityParam param1 = QuerySqlAuditSampleEntityParam.builder()
                .obClusterId(4L)
                .clusterName("obcluster")
                .endTimeUs(1661046974000000L)
                .startTimeUs(1661042734000000L)
                .obTenantId(1001L)
                .sqlId("32BA9824BA2E9D0261244BFD72C426E3")
                .traceId("YB4264587995-0005E669D7DC6E6C")
                .build();

        SqlAuditSampleEntity entity = sqlAuditSampleDataAccess.queryByTraceId(param1);
        Validate.notNull(entity);
        Validate.isTrue(entity.getCauseType() >= 0);

    }

    /**
     * Reads an audit summary for a whole tenant, then for one SQL in one database.
     */
    public void test_sqlAuditSummary() {
        // The window is 1669930879000000 - 1659930879000000 = 10,000,000,000,000 us. The per-SQL
        // query below reuses these bounds with tenant 1.
        SqlAuditStatSummaryEntity summaryEntity = sqlAuditStatSummaryAccess.queryByTenant(30000000, 0, 4L, "obcluster", 1L, 1659930879000000L, 1669930879000000L);
        Validate.notNull(summaryEntity);

        // At least one statement in the window must have affected rows, or this check throws.
        Validate.isTrue(summaryEntity.getAffectedRows() > 0);
        SqlAuditSqlSummeryQueryParam param = SqlAuditSqlSummeryQueryParam.builder().clusterName("obcluster").obClusterId(4L).obTenantId(1L)
                .endTimeUs(1669930879000000L).startTimeUs(1659930879000000L).sqlId("1FB4B6BE323FCCE970F5577AB6032E93").obDbId(1099511627777L).build();

        summaryEntity = sqlAuditStatSummaryAccess.queryBySqlId(param);
        Validate.notNull(summaryEntity);
        Validate.isTrue(summaryEntity.getCpuTimeUs() > 0);
    }

    /**
     * Counts anomalies per tenant, saves one diagnosis row, then lists diagnoses, database names
     * and aggregations with a single parameter object.
     */
    public void test_sqlDiagnosis() {
        // The window here is 1661045984717000 - 1661045684680000 = 300,037,000 us, about 300 s.
        List<TenantAnomalySqlStatEntity> anomalySqlStatEntities = sqlDiagnosisAccess.countGroupByTenant(1661045684680000L, 1661045984717000L, 4L, "obcluster");
        Validate.notEmpty(anomalySqlStatEntities);
        Validate.isTrue(anomalySqlStatEntities.get(0).clusterName.equals("obcluster"));

        // The row is saved under cluster sampleuser with mostly zero counters, while every read
        // below filters on obcluster.
        SqlDiagnosisEntity sqlDiagnosisEntity = SqlDiagnosisEntity.builder().beginIntervalTime(0L)
                .clusterName("sampleuser")
                .cpuTimeUs(0L)
                .dbName("db")
                .diagType("diag")
                .elapsedTimeUs(0L)
                .diagParam("diag")
                .endIntervalTime(0L)
                .innerSqlCount(0L)
                .firstLoadTime(0L)
                .obClusterId(0L)
                .obServerId(0L)
                .execs(0L)
                .obTenantId(0L)
                .firstExecuteTime(0L)
                .sqlText("select")
                .obDbId(0L)
                .planId(0L)
                .sqlTextShort("select")
                .lastExecuteTime(0L)
                .userName("select")
                .sqlText("sampleuser")
                .sqlId("xxxxx")
                .execs(1L)
                .getPlanTimeUs(1L)
                .build();
        // saveList takes a list, so the single entity is wrapped by Arrays.asList in a fixed-size
        // list.
        sqlDiagnosisAccess.saveList(Arrays.asList(sqlDiagnosisEntity));

        // Uses the same 4240 s window as test_slowSql, narrowed to one server, database and sqlId.
        // The same object serves four queries.
        DiagnosisQueryParam queryParam = DiagnosisQueryParam.builder()
                .clusterName("obcluster")
                .endTime(1661046974000000L)
                .obClusterId(4L)
                .obDbId(1100611139404776L)
                .obServerId(1L)
                .obTenantId(1001L)
                .sqlId("32BA9824BA2E9D0261244BFD72C426E3")
                .startTime(1661042734000000L)
                .build();
        List<SqlDiagnosisEntity> entities = sqlDiagnosisAccess.listDiagnosis(queryParam);
        Validate.notEmpty(entities);
        Validate.isTrue(entities.get(0).getClusterName().equals("obcluster"));

        List<String> name = sqlDiagnosisAccess.listDatabases(queryParam);
        Validate.notEmpty(name);
        // The first database name returned must be exactly test.
        Validate.isTrue(name.get(0).equals("test"));

        entities = sqlDiagnosisAccess.listDiagnosisAggregation(queryParam);
        Validate.notEmpty(entities);
        Validate.isTrue(entities.get(0).getClusterName().equals("obcluster"));

        // sqlText is assigned to the public field after build, so this second aggregation call
        // repeats all earlier filters plus the text.
        queryParam.sqlText = "select substring (name, 10, 21), sleep(0.1) from table_scan_index_not_exists where id = 1;";
        entities = sqlDiagnosisAccess.listDiagnosisAggregation(queryParam);
        Validate.notEmpty(entities);
        Validate.isTrue(entities.get(0).getClusterName().equals("obcluster"));
    }

    /**
     * Reads plans and plan raw stats for one SQL, then raw stats and the latest raw stat for one
     * plan, all in cluster 4, obcluster and tenant 1.
     */
    private void testOtherPlan() {
        // The window is 1660739234736464 - 1660659234736466 = 79,999,999,998 us, just under 80,000
        // s. The plan and raw stat queries share it.
        QueryPlan plan = QueryPlan.builder()
                .clusterName("obcluster")
                .obClusterId(4L)
                .obTenantId(1L)
                .endTimeUs(1660739234736464L)
                .limit(1)
                .obDbId(1100611139403777L)
                .obServerId(1L)
                .startTimeUs(1660659234736466L)
                .sqlId("2351C88EB78C36BCCD2F397CF7C3901C")
                .build();

        List<PlanEntity> planEntities = planDao.queryIncrementBySql(plan);
        Validate.notEmpty(planEntities);
        Validate.isTrue(planEntities.get(0).getClusterName().equals("obcluster"));

        // Uses the same window, database and sqlId as the plan query, at level 0.
        QueryPlanRawStatBySql query = QueryPlanRawStatBySql.builder()
                .clusterName("obcluster")
                .obClusterId(4L)
                .obTenantId(1L)
                .endTimeUs(1660739234736464L)
                .obDbId(1100611139403777L)
                .obServerId(1L)
                .startTimeUs(1660659234736466L)
                .sqlId("2351C88EB78C36BCCD2F397CF7C3901C")
                .level(0)
                .build();
        List<PlanRawStatEntity> result = planRawStatAccess.queryListBySql(query);
        Validate.notEmpty(result);
        Validate.isTrue(result.get(0).getClusterName().equals("obcluster"));

        // Selects plan 154 by its first load time, 1660717025786274, which lies inside the window.
        // The list query and the latest query both use this parameter.
        QueryPlanRawStatByPlan param = QueryPlanRawStatByPlan.builder()
                .clusterName("obcluster")
                .obClusterId(4L)
                .obTenantId(1L)
                .endTimeUs(1660739234736464L)
                .obServerId(1L)
                .startTimeUs(1660659234736466L)
                .planId(154L)
                .level(0)
                .firstLoadTime(1660717025786274L)
                .build();

        result = planRawStatAccess.queryListByPlan(param);
        Validate.notEmpty(result);
        Validate.isTrue(result.get(0).getClusterName().equals("obcluster"));

        // getClusterName is called directly on the returned entity, so a null result throws
        // NullPointerException.
        PlanRawStatEntity result2 = planRawStatAccess.queryLatestByPlan(param);
        Validate.isTrue(result2.getClusterName().equals("obcluster"));
    }

    /**
     * Needs progress rows for the two audit stat keys in cluster 4 obcluster. isEmpty on a null
     * cluster name would throw NullPointerException.
     */
    private void testProgress() {
        List<StatServerProgressEntity> entityList = progressAccess.findByKeysAndCluster(
                Arrays.asList("ob_hist_sql_audit_stat_0", "ob_hist_sql_audit_stat_1"), 4L, "obcluster");
        Validate.notEmpty(entityList);
        Validate.isTrue(!entityList.get(0).getClusterName().isEmpty());
    }

    /**
     * The bounds are 1659820400000000 to 1659840400000000, a 20,000,000,000 us (20,000 s) span.
     * The first argument, 1659830400000000, sits 10,000 s after the start. Cluster 6 cluster01 is
     * used rather than obcluster.
     */
    private void test_QueryIncrementByTenant() {
        List<PlanEntity> result = planDao.queryIncrementByTenant(1659830400000000L, 6L, "cluster01", 1L, 1659820400000000L, 1659840400000000L
                , 1000L, 30000000);
        Validate.notEmpty(result);
        Validate.isTrue(!result.get(0).getSqlId().isEmpty());
    }

    private void test_QueryBySqlAudit() {
        // Uses the same leading time and cluster values as the tenant increment query, narrowed to
        // one database and sqlId.
        List<PlanEntity> result = planDao.queryBySqlAudit(1659830400000000L, 6L, "cluster01", 1L, 1099511627777L, "962789206597305C112017941B31C62C", 30000000);
        Validate.notEmpty(result);
        Validate.isTrue(!result.get(0).getSqlId().isEmpty());
    }

    private void test_QueryIncrement() {
        // Only times, 1000 and 30000000 are passed, with no cluster or tenant argument.
        List<PlanEntity> result = planDao.queryIncrement(1659830400000000L, 1659820400000000L, 1659840400000000L, 1000L, 30000000);
        Validate.notEmpty(result);
        Validate.isTrue(!result.get(0).getSqlId().isEmpty());
    }

    private void test_QueryLast() {
        // The plan hash is boxed into a Long before the call. queryLast and queryNext get
        // identical arguments.
        Long planHash = 1937098466603127255L;
        // The reference time 1660176000000000 lies midway between 1660166000000000 and
        // 1660186000000000, 10,000 s from each.
        PlanEntity result = planDao.queryLast(1660176000000000L, 6L, "cluster01", 1L,
                1099511627777L, 1L, "962789206597305C112017941B31C62C",
                1, 1660166000000000L, 1660186000000000L,
                30000000, planHash);
        Validate.notNull(result);
    }

    private void test_QueryNext() {
        Long planHash = 1937098466603127255L;
        // Mirrors test_QueryLast argument for argument, and only the access method called differs.
        PlanEntity result = planDao.queryNext(1660176000000000L, 6L, "cluster01", 1L,
                1099511627777L, 1L, "962789206597305C112017941B31C62C",
                1, 1660166000000000L, 1660186000000000L,
                30000000, planHash);
        Validate.notNull(result);
    }

    private void test_QuerySingle() {
        // Fetches one plan by its ids and first load time 1659830419694798. Only a non-null result
        // is required.
        PlanEntity result = planDao.querySingle(1659830400000000L, 6L, "cluster01", 1L, 1099511627777L,
                1L, 62905L, 1659830419694798L);
        Validate.notNull(result);
    }

    /**
     * Builds nine raw stat entities in memory, saves a level 1 batch produced by
     * SqlAuditStatGenerator, then asks for a server-side rollup.
     */
    private void test() {
        List<SqlAuditRawStatEntity> entityList = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // The clock is read on each pass. toEpochSecond drops sub-second precision, so
            // endTimeUs is whole seconds times 1,000,000 and startTimeUs is exactly 60,000,000 us
            // earlier.
            OffsetDateTime time = OffsetDateTime.now();
            SqlAuditRawStatEntity e = SqlAuditRawStatEntity.builder()
                    .sqlId("zzzzsssss")
                    .clusterName("demo-test")
                    .endTimeUs(time.toEpochSecond() * 1000000)
                    .key(new SqlAuditRawStatEntity.SqlAuditKey(1L, "demo-test", 1L, 1111L, 1111L, "tenant_name"))
                    .obServerId(1L)
                    .obUserId(1L)
                    .startTimeUs(time.minusMinutes(1L).toEpochSecond() * 1000000)
                    .level(0)
                    .obTenantId(1L)
                    .obClusterId(1L)
                    .obDbId(1111L)
                    .build();
            // exec is set through the setter after build, giving each of the nine entities one
            // execution.
            e.setExec(1L);
            entityList.add(e);
        }



        // The base entity supplies cluster 3 named c, tenant 3003, sqlId cc, zeroed counters and
        // exec 1. The generator runs at level 1 with a 15 second granularity.
        SqlAuditStatGenerator gen = SqlAuditStatGenerator
                .builder()
                .level(1)
                .base(Standard.apply(new SqlAuditRawStatEntity(), it -> {
                    it.obClusterId = 3L;
                    it.clusterName = "c";
                    it.obServerId = 3L;
                    it.obTenantId = 3003L;
                    it.obDbId = 3L;
                    it.obUserId = 3L;
                    it.sqlId = "cc";
                    it.affectedRows = 0L;
                    it.retCode4012Count = 0L;
                    it.returnRows = 0L;
                    it.retCode4013Count = 0L;
                    it.retCode5001Count = 0L;
                    it.retCode5024Count = 0L;
                    it.retCode5167Count = 0L;
                    it.retCode5217Count = 0L;
                    it.retCode6002Count = 0L;
                    it.retryCount = 0L;
                    it.applicationWaitTimeUs = 0L;
                    it.maxAffectedRows = 0L;
                    it.maxReturnRows = 0L;
                    it.partitionCount = 0L;
                    it.failCount = 0L;
                    it.event0WaitTimeUs = 0L;
                    it.event1WaitTimeUs = 0L;
                    it.event2WaitTimeUs = 0L;
                    it.event3WaitTimeUs = 0L;
                    it.totalWaitTimeUs = 0L;
                    it.maxTotalWaitTimeUs = 0L;
                    it.totalWaits = 0L;
                    it.rpcCount = 0L;
                    it.localPlanCount = 0L;
                    it.remotePlanCount = 0L;
                    it.diskReads = 0L;
                    it.distPlanCount = 0L;
                    it.innerSqlCount = 0L;
                    it.executorRpcCount = 0L;
                    it.missPlanCount = 0L;
                    it.elapsedTimeUs = 0L;
                    it.maxElapsedTimeUs = 0L;
                    it.netTimeUs = 0L;
                    it.netWaitTimeUs = 0L;
                    it.queueTimeUs = 0L;
                    it.decodeTimeUs = 0L;
                    it.getPlanTimeUs = 0L;
                    it.executeTimeUs = 0L;
                    it.cpuTimeUs = 0L;
                    it.maxCpuTimeUs = 0L;
                    it.applicationWaitTimeUs = 0L;
                    it.maxApplicationWaitTimeUs = 0L;
                    it.concurrencyWaitTimeUs = 0L;
                    it.maxConcurrencyWaitTimeUs = 0L;
                    it.userIoWaitTimeUs = 0L;
                    it.maxUserIoWaitTimeUs = 0L;
                    it.scheduleTimeUs = 0L;
                    it.rowCacheHit = 0L;
                    it.bloomFilterCacheHit = 0L;
                    it.blockCacheHit = 0L;
                    it.blockIndexCacheHit = 0L;
                    it.diskReads = 0L;
                    it.maxDiskReads = 0L;
                    it.retryCount = 0L;
                    it.tableScans = 0L;
                    it.strongConsistencyCount = 0L;
                    it.weakConsistencyCount = 0L;
                    it.memstoreReadRows = 0L;
                    it.expectedWorkerCount = 0L;
                    it.ssstoreReadRows = 0L;
                    it.usedWorkerCount = 0L;
                    it.batchTime = 0L;
                    it.exec = 1L;
                }))
                .granularity(Duration.ofSeconds(15L))
                .build();
        // start comes before the three abuts calls. The four lambdas set exec to 1, 2, 3 and 4
        // with elapsedTimeUs 100000 times exec, for example 300000 for exec 3.
        gen.start(Constants.M1, it -> {
            it.exec = 1L;
            it.elapsedTimeUs = 100000L;
        });
        gen.abuts(it -> {
            it.exec = 2L;
            it.elapsedTimeUs = 200000L;
        });
        gen.abuts(it -> {
            it.exec = 3L;
            it.elapsedTimeUs = 300000L;
        });
        gen.abuts(it -> {
            it.exec = 4L;
            it.elapsedTimeUs = 400000L;
        });
        // tag runs after every step. gen.build() is only evaluated inside the batch builder below.
        gen.tag(Constants.M1, Constants.M2);
        // The batch level, 1, matches the level given to the generator.
        sqlAuditRawStatAccess.saveBatch(
                SqlAuditRawStatBatch.builder()
                        .timeout(30000000)
                        .level(1)
                        .data(gen.build())
                        .build());

        // Rolls up a 1659508759000000 - 1659508729000000 = 30,000,000 us window (30 s) for
        // demo-test, not the cluster c set on the generator's base entity.
        sqlAuditRawStatAccess.rollupServerSide(30000000, 0, 901L, "demo-test", 1L, 1659508729000000L, 1659508759000000L, 0);
    }

    /**
     * Reads physical explain rows for plan 62905 through the bean injected by name.
     */
    void test_QueryExplainByPlan() {
        // The window is 1659840400000000 - 1659820400000000 = 20,000 s, and firstLoadTimeUs lies
        // 19,694,798 us after the start.
        QueryExplainByPlan query = QueryExplainByPlan.builder()
                .startTimeUs(1659820400000000L)
                .obClusterId(6L)
                .obTenantId(1L)
                .clusterName("cluster01")
                .endTimeUs(1659840400000000L)
                .planId(62905L)
                .firstLoadTimeUs(1659820419694798L)
                .obServerId(1L)
                .timeout(30000000)
                .build();

        List<PlanPhysicalExplainEntity> result = planExplainAccess.queryByPlan(query);
        Validate.notEmpty(result);
        Validate.isTrue(!result.get(0).clusterName.isEmpty());
        // The first explain row needs a non-empty cluster name and an id of zero or above.
        Validate.isTrue(result.get(0).id >= 0);
    }

    void test_QueryMinStartTimeUs() {
        // Only a lower time bound is passed, equal to the start used by the max end time and list
        // queries below.
        Long result = sqlAuditRawStatAccess.selectMinStartTimeUs(30000000, 0, 6L, "cluster01", 1L,
                1659882569000000L);
        // result is unboxed for the comparison, so a null return throws NullPointerException
        // instead of failing the check.
        Validate.isTrue(result > 0);
    }

    void test_QueryMaxEndTimeUs() {
        // Window is 1659884569000000 - 1659882569000000 = 2,000,000,000 us, or 2000 s. The same
        // bounds are used by the two list queries below.
        Long result = sqlAuditRawStatAccess.selectMaxEndTimeUs(30000000, 0, 6L, "cluster01", 1L,
                1659882569000000L, 1659884569000000L);
        Validate.isTrue(result > 0);
    }

    void test_QueryGroupByDbUserSqlId() {
        // Uses the same 2000 s window and sqlId as test_QueryList, with includeInner true and
        // limit 10.
        QuerySqlAuditRawStatGroupBy query = QuerySqlAuditRawStatGroupBy.builder()
                .sqlId("0629111ED23C55811C41DFB9113AB0B5")
                .clusterName("cluster01")
                .endTimeUs(1659884569000000L)
                .includeInner(true)
                .startTimeUs(1659882569000000L)
                .level(0)
                .obClusterId(6L)
                .obTenantId(1L)
                .obServerId(1L)
                .timeout(30000000)
                .limit(10L)
                .build();

        List<SqlAuditRawStatEntity> result = sqlAuditRawStatAccess.queryGroupByDbUserSqlId(query);
        Validate.notEmpty(result);
        Validate.isTrue(!result.get(0).clusterName.isEmpty());
    }

    void test_QueryList() {
        // Adds database 1099511627777 to the grouped query's filters and leaves out includeInner.
        QuerySqlAuditRawStatList query = QuerySqlAuditRawStatList.builder()
                .sqlId("0629111ED23C55811C41DFB9113AB0B5")
                .clusterName("cluster01")
                .endTimeUs(1659884569000000L)
                .startTimeUs(1659882569000000L)
                .level(0)
                .obClusterId(6L)
                .obTenantId(1L)
                .obServerId(1L)
                .obDbId(1099511627777L)
                .timeout(30000000)
                .limit(10L)
                .build();

        List<SqlAuditRawStatEntity> result = sqlAuditRawStatAccess.queryList(query);
        Validate.notEmpty(result);
        Validate.isTrue(!result.get(0).clusterName.isEmpty());
    }

    /**
     * Reads SQL text grouped, singly and by ids, copies the id matches to cluster sampleuser, and
     * lists unparsed SQL.
     */
    void test_sqlTextAccess() {
        // Timestamp.valueOf reads the text in the JVM's default time zone, so the instant passed
        // as fromTimeIncluded depends on that zone.
        Timestamp time = Timestamp.valueOf("2022-08-18 08:00:20");
        QuerySqlTextGroup querySqlTextGroup = QuerySqlTextGroup.builder().collectTimeUs(1660780800000000L).
                clusterName("obcluster").fromTimeIncluded(time).obClusterId(4L).obTenantId(1L)
                .build();
        List<SqlTextEntity> result = textAccess.queryGroup(querySqlTextGroup);
        Validate.notEmpty(result);
        Validate.isTrue(result.get(0).clusterName.equals("obcluster"));

        // The window is 1661908000000000 - 1660508000000000 = 1,400,000,000,000 us, or 1,400,000
        // s.
        QuerySqlTextAny anyRequest = QuerySqlTextAny.builder().clusterName("obcluster").obClusterId(4L).obTenantId(1L).
                endTimeUs(1661908000000000L).sqlId("0429EAA9BF776CF30136309F3BDEA36E").startTimeUs(1660508000000000L).build();
        SqlTextEntity any = textAccess.queryAny(anyRequest);
        Validate.notNull(any);
        Validate.isTrue(any.getClusterName().equals("obcluster"));

        QuerySqlTextListBySqlIds querySqlTextListBySqlIds = QuerySqlTextListBySqlIds.builder().
                clusterName("obcluster").obClusterId(4L).obTenantId(1L)
                .sqlIds(Arrays.asList("0429EAA9BF776CF30136309F3BDEA36E", "042F2E753DA98258C8A7EC392A0CA8F2"))
                .build();

        List<SqlTextEntity> sqlTextEntities = textAccess.queryBySqlIds(querySqlTextListBySqlIds);
        Validate.notNull(sqlTextEntities);
        Validate.isTrue(sqlTextEntities.get(0).clusterName.equals("obcluster"));

        List<SqlTextEntity> input = new ArrayList<>();
        // The lambda renames the same objects the query returned, so sqlTextEntities and input
        // hold identical instances now named sampleuser.
        sqlTextEntities.forEach(e -> {
            e.setClusterName("sampleuser");
            input.add(e);
        });

        // The replace must finish before the lookup. The parameter is then switched to sampleuser
        // and exactly two rows must come back, so both requested sqlIds had to be found and
        // written.
        textAccess.batchReplaceInto(input);
        querySqlTextListBySqlIds.setClusterName("sampleuser");
        List<SqlTextEntity> out = textAccess.queryBySqlIds(querySqlTextListBySqlIds);
        Validate.isTrue(out.size() == 2);

        // Lists unparsed SQL for cluster 4 obcluster and tenant 1, from 1660780800000000, the same
        // value as the group query's collect time, with 100 and 4000000 as the last arguments.
        List<SqlTextEntity> result3 = textAccess.listUnparsedSqlByTenant(4L, "obcluster", 1L, 1660780800000000L, 100, 4000000);
        Validate.notNull(result3);
        Validate.isTrue(result3.get(0).getClusterName().equals("obcluster"));
    }

}
