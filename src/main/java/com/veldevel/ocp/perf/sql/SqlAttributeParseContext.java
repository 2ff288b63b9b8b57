package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.util.List;

import lombok.Data;

/**
 * What the SQL attribute parsers need besides the entity: the tenant mode, and optionally the
 * statements of the text already split into tokens (see SqlStatUtils.parseSqlStatements).
 */
@Data
public class SqlAttributeParseContext {
    private TenantMode mode;
    /**
     * Null when the text was not split beforehand; each inner list holds the tokens of one
     * statement.
     */
    private List<List<SqlStatUtils.SqlToken>> parsedSqlStatements;
}
