package com.veldevel.ocp.perf.sql.entity;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * A collected SQL text; statement is the parameterized text, tableList a JSON list of tables.
 */
@Data
@FieldDefaults(level = AccessLevel.PUBLIC)
public class SqlTextEntity {

    Long obClusterId;

    String clusterName;

    Long obTenantId;

    Long obServerId;

    Long obDbId;

    String dbName;

    String userName;

    String sqlId;

    String sqlText;

    String statement;

    String sqlType;

    String tableList;

    Long collectTimeUs;

    OffsetDateTime createTime;

    /**
     * One SQL in one database.
     */
    public List<Object> getUniqueSqlKey() {
        // Holds the same fields in the same order as SqlAuditStatKey.getSqlKey, so the two lists
        // compare equal. obServerId and userName are left out.
        return Arrays.asList(obClusterId, clusterName, obTenantId, obDbId, sqlId);
    }
}
