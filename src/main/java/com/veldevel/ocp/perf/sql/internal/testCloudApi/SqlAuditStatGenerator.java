/*
 * Builds an ordered list of SQL audit stat rows for tests and renders each row as an INSERT
 * statement. Every row starts as a property copy of base, takes the generator's level and an
 * interval in microseconds, and is appended to data. start places an interval at a given time,
 * while abuts and gap place it after the last appended row, so they need an earlier row. tag
 * appends a marker row with tenant id zero, and insertSql uses that zero to pick the shorter
 * statement.
 */
package com.veldevel.ocp.perf.sql.internal.testCloudApi;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.perf.sql.constants.StatTableName;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

import org.springframework.beans.BeanUtils;

/**
 * Lombok's builder requires level, base and granularity and rejects null for each, while data
 * stays out of the builder because it is an initialized final field.
 */
@Data
@Builder
public class SqlAuditStatGenerator {
    @NonNull
    private final Integer level;
    @NonNull
    private final SqlAuditRawStatEntity base;
    @NonNull
    private final Duration granularity;

    private final List<SqlAuditRawStatEntity> data = new ArrayList<>();

    /**
     * May be called at any point, even after other rows, and the interval runs from startTime to
     * startTime plus granularity.
     */
    public final SqlAuditStatGenerator start(Instant startTime, Consumer<SqlAuditRawStatEntity> f) {
        long intervalStart = TimeUtils.toUs(startTime);
        long intervalEnd = intervalStart + TimeUtils.toUs(granularity);
        generate(intervalStart, intervalEnd, f);
        return this;
    }

    // return the most recent generated data
    private SqlAuditRawStatEntity last() {
        return data.get(data.size() - 1);
    }

    public final SqlAuditStatGenerator abuts(Consumer<SqlAuditRawStatEntity> f) {
        if (data.isEmpty()) {
            throw new IllegalStateException();
        }

        // The last appended row may be a tag row, and the new interval starts at its end with no
        // gap.
        long intervalStart = last().endTimeUs;
        long intervalEnd = intervalStart + TimeUtils.toUs(granularity);
        generate(intervalStart, intervalEnd, f);
        return this;
    }

    public final SqlAuditStatGenerator gap(int sec, Consumer<SqlAuditRawStatEntity> f) {
        return gap(Duration.ofSeconds(sec), f);
    }

    public final SqlAuditStatGenerator gap(Duration gap, Consumer<SqlAuditRawStatEntity> f) {
        if (data.isEmpty()) {
            throw new IllegalStateException();
        }
        // Example: if the last row ends at M1, a 30 second gap with one minute granularity gives
        // M1+30s to M2+30s.
        long intervalStart = last().endTimeUs + TimeUtils.toUs(gap);
        long intervalEnd = intervalStart + TimeUtils.toUs(granularity);
        generate(intervalStart, intervalEnd, f);
        return this;
    }

    private void generate(long startUs, long endUs, Consumer<SqlAuditRawStatEntity> f) {
        SqlAuditRawStatEntity copy = new SqlAuditRawStatEntity();
        BeanUtils.copyProperties(base, copy);
        // Times and level are set before the consumer runs, so f can still override them or any
        // copied field.
        copy.startTimeUs = startUs;
        copy.endTimeUs = endUs;
        copy.level = level;
        f.accept(copy);
        data.add(copy);
    }

    public SqlAuditStatGenerator tag(Instant start, Instant end) {
        SqlAuditRawStatEntity copy = new SqlAuditRawStatEntity();
        BeanUtils.copyProperties(base, copy);
        copy.startTimeUs = TimeUtils.toUs(start);
        copy.endTimeUs = TimeUtils.toUs(end);
        // tag
        copy.obTenantId = 0L;
        copy.level = level;
        data.add(copy);
        return this;
    }

    public List<SqlAuditRawStatEntity> build() {
        // Returns the live list, so rows added later through this generator also appear in it.
        return data;
    }

    public static String insertSql(SqlAuditRawStatEntity entity) {
        if (entity.obTenantId == 0) {
            return insertTagSql(entity);
        }

        return insertDataSql(entity);
    }

    private static String insertDataSql(SqlAuditRawStatEntity entity) {
        return String.format(
                "insert into %s (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ob_db_id, ob_user_id, sql_id, begin_interval_time, end_interval_time, executions, elapsed_time) values (%d, '%s', %d, %d, %d, %d, '%s', %d, %d, %d, %d);",
                StatTableName.sqlStatTable(entity.level),
                entity.obClusterId, entity.clusterName, entity.obTenantId, entity.obServerId, entity.obDbId,
                entity.obUserId, entity.sqlId, entity.startTimeUs, entity.endTimeUs, entity.exec,
                entity.elapsedTimeUs);
    }

    private static String insertTagSql(SqlAuditRawStatEntity entity) {
        return String.format(
                "insert into %s (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ob_db_id, ob_user_id, sql_id, begin_interval_time, end_interval_time) values (%d, '%s', %d, %d, %d, %d, '%s', %d, %d);",
                StatTableName.sqlStatTable(entity.level),
                entity.obClusterId, entity.clusterName, 0, entity.obServerId, 0, 0, "", entity.startTimeUs,
                entity.endTimeUs);
    }
}
