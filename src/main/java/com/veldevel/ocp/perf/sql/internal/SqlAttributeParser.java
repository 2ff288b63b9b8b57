/*
 * Contract for components that fill attributes of a SQL text entity, using a parse context.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.perf.sql.SqlAttributeParseContext;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;

import org.springframework.stereotype.Component;

@Component
public interface SqlAttributeParser {

    void parseAttribute(SqlTextEntity entity, SqlAttributeParseContext context);
}
