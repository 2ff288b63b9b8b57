/*
 * Identifies one SQL in one database by public fields; getSqlKey turns them into a list that
 * compares by value, so it works as a map key.
 */
package com.veldevel.ocp.perf.sql.entity;

import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PUBLIC)
public class SqlAuditStatKey {

    Long obClusterId;

    String clusterName;

    Long obTenantId;

    Long obDbId;

    String sqlId;

    /**
     * One SQL in one database; the same key as SqlTextEntity.getUniqueSqlKey.
     */
    public List<Object> getSqlKey() {
        // Arrays.asList keeps nulls, so a missing field still takes part in the key.
        return Arrays.asList(obClusterId, clusterName, obTenantId, obDbId, sqlId);
    }
}
