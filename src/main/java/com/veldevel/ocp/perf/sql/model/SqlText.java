package com.veldevel.ocp.perf.sql.model;

import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * A SQL as shown to the user: statement is the parameterized text, fulltext the original.
 */
@Data
@Builder
public class SqlText {

    private String sqlId;

    private String dbName;

    private String userName;

    private String sqlType;

    private String statement;

    private String fulltext;

    private List<SqlStatUtils.PerfSqlStatTable> tables;

    /**
     * Primitive, so the builder defaults it to false and Lombok names the getter isSupportOutline.
     */
    private boolean supportOutline;
}
