package com.veldevel.ocp.perf.sql.entity;

import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class SqlAuditRawStatEntity extends SqlAuditStatBaseEntity {

    /**
     * One SQL of one user in one database, across servers and time.
     */
    public List<Object> getUniqueSqlKey() {
        // Leaves out obServerId and the times, so rows from all servers and slots merge. For
        // example, the same SQL seen on two servers gives one key.
        return Arrays.asList(obClusterId, clusterName, obTenantId, obDbId, obUserId, sqlId);
    }

    /**
     * One SQL in one time slot.
     */
    public List<Object> getTimeKey() {
        // Adds the time slot to the unique key, but still leaves out obServerId.
        return Arrays.asList(obClusterId, clusterName, obTenantId, obDbId, obUserId, sqlId, startTimeUs, endTimeUs);
    }

    /**
     * One time slot, whatever the SQL.
     */
    public List<Object> getBatchTimeKey() {
        // Leaves out every id, so all SQL of one slot share a key.
        return Arrays.asList(startTimeUs, endTimeUs);
    }
}
