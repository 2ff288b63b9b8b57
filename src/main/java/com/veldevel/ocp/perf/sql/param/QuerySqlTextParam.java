package com.veldevel.ocp.perf.sql.param;

import com.veldevel.ocp.common.time.Interval;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * With dynamicSql set, sqlId is the statement id of a dynamic SQL.
 */
@Data
@FieldDefaults(level = AccessLevel.PUBLIC)
public class QuerySqlTextParam {

    Long clusterId;

    Long tenantId;

    String dbName;

    String sqlId;

    Interval interval;

    boolean dynamicSql;

    boolean parseTable;
}
