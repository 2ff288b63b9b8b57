/*
 * Looks up one SQL text for the given query parameters.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.model.SqlText;
import com.veldevel.ocp.perf.sql.param.QuerySqlTextParam;

public interface SqlTextService {

    SqlText getAny(QuerySqlTextParam param);
}
