/*
 * Holds cluster, tenant and database keys, a database name, a SQL id, a dynamicSql flag, a time
 * range and a timeout. The builder class is named Builder.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@Builder(builderClassName = "Builder")
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PUBLIC)
public class QuerySqlTextAny {

    Long obClusterId;

    String clusterName;

    Long obTenantId;

    Long obDbId;

    String dbName;

    String sqlId;

    /**
     * A primitive, so it is false unless set.
     */
    boolean dynamicSql;

    Long startTimeUs;

    Long endTimeUs;

    Integer timeout;
}
