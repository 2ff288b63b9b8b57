/*
 * Merges rows in place: each accumulate writes into its first argument and returns it, so it can
 * serve as the merge function of a map or reduce, and the second argument is never changed. The
 * raw and rolled-up stat overloads share accumulateStat, while samples and tenant counts have
 * narrower merges of their own. mapToModel copies a text row into the SqlText model.
 */
package com.veldevel.ocp.perf.sql.internal.util;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatBaseEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.entity.TenantSlowSqlStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlText;

/**
 * Folds two rows of the same key into the first: keys stay as in the first, counters are summed,
 * max fields keep the larger value and a stat row's time range covers both. A null counter counts as
 * absent.
 */
public class SqlStatMapper {

    public static SqlAuditRawStatEntity accumulate(SqlAuditRawStatEntity a, SqlAuditRawStatEntity b) {
        return accumulateStat(a, b);
    }

    public static SqlAuditStatEntity accumulate(SqlAuditStatEntity a, SqlAuditStatEntity b) {
        return accumulateStat(a, b);
    }

    /**
     * Sums only the five cost and row fields; ids, trace, plan and request time stay those of a,
     * and no maximum is kept.
     */
    public static SqlAuditSampleEntity accumulate(SqlAuditSampleEntity a, SqlAuditSampleEntity b) {
        a.elapsedTimeUs = sum(a.elapsedTimeUs, b.elapsedTimeUs);
        a.cpuTimeUs = sum(a.cpuTimeUs, b.cpuTimeUs);
        a.totalWaitTimeUs = sum(a.totalWaitTimeUs, b.totalWaitTimeUs);
        a.affectedRows = sum(a.affectedRows, b.affectedRows);
        a.returnRows = sum(a.returnRows, b.returnRows);
        return a;
    }

    /**
     * Example: counts 3 and null give 3, and null with null gives null.
     */
    public static TenantSlowSqlStatEntity accumulate(TenantSlowSqlStatEntity a, TenantSlowSqlStatEntity b) {
        a.setCount(sum(a.getCount(), b.getCount()));
        return a;
    }

    /**
     * sqlText becomes fulltext; the tenant, server and time fields are not copied.
     */
    public static SqlText mapToModel(SqlTextEntity entity) {
        return SqlText.builder()
                .sqlId(entity.sqlId)
                .dbName(entity.dbName)
                .userName(entity.userName)
                .sqlType(entity.sqlType)
                .statement(entity.statement)
                .fulltext(entity.sqlText)
                .build();
    }

    /**
     * Key, level, server and user fields of a are not touched; only the time range, counters and
     * maxima change.
     */
    private static <T extends SqlAuditStatBaseEntity> T accumulateStat(T a, SqlAuditStatBaseEntity b) {
        // Example: a spanning 100–160 and b spanning 130–200 give 100–200; the merged range also
        // covers any gap between the two rows.
        a.startTimeUs = min(a.startTimeUs, b.startTimeUs);
        a.endTimeUs = max(a.endTimeUs, b.endTimeUs);
        a.exec = sum(a.exec, b.exec);
        a.failCount = sum(a.failCount, b.failCount);
        a.elapsedTimeUs = sum(a.elapsedTimeUs, b.elapsedTimeUs);
        a.maxElapsedTimeUs = max(a.maxElapsedTimeUs, b.maxElapsedTimeUs);
        a.cpuTimeUs = sum(a.cpuTimeUs, b.cpuTimeUs);
        a.maxCpuTimeUs = max(a.maxCpuTimeUs, b.maxCpuTimeUs);
        a.totalWaitTimeUs = sum(a.totalWaitTimeUs, b.totalWaitTimeUs);
        a.maxTotalWaitTimeUs = max(a.maxTotalWaitTimeUs, b.maxTotalWaitTimeUs);
        a.totalWaits = sum(a.totalWaits, b.totalWaits);
        a.affectedRows = sum(a.affectedRows, b.affectedRows);
        a.maxAffectedRows = max(a.maxAffectedRows, b.maxAffectedRows);
        a.returnRows = sum(a.returnRows, b.returnRows);
        a.maxReturnRows = max(a.maxReturnRows, b.maxReturnRows);
        a.remotePlanCount = sum(a.remotePlanCount, b.remotePlanCount);
        a.distPlanCount = sum(a.distPlanCount, b.distPlanCount);
        return a;
    }

    private static Long sum(Long a, Long b) {
        // Null acts as an identity: sum(null, 5) is 5 and sum(null, null) is null.
        return a == null ? b : b == null ? a : Long.valueOf(a + b);
    }

    private static Long max(Long a, Long b) {
        // Same null rule as sum, so max(null, 7) is 7.
        return a == null ? b : b == null ? a : Long.valueOf(Math.max(a, b));
    }

    private static Long min(Long a, Long b) {
        // Used only for startTimeUs, so the earlier of two starts is kept.
        return a == null ? b : b == null ? a : Long.valueOf(Math.min(a, b));
    }
}
