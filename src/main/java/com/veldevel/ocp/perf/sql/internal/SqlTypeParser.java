/*
 * Classifies a SQL text into a SqlType with a quick parse and stores the type's name on the
 * entity, falling back to OTHER when the parse throws.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.perf.sql.SqlAttributeParseContext;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SqlTypeParser implements SqlAttributeParser {
    @Override
    public void parseAttribute(SqlTextEntity entity, SqlAttributeParseContext context) {
        SqlType sqlType = parseSqlType(entity.getSqlText(), context);
        // A null type from the quick parse is stored as null, not as OTHER.
        entity.setSqlType(sqlType == null ? null : sqlType.name());
    }

    /**
     * Callable without an entity; the context is used only in the debug log.
     */
    public SqlType parseSqlType(String sqlText, SqlAttributeParseContext context) {
        SqlType type = SqlType.OTHER;
        try {
            type = SqlType.quickParseSqlType(sqlText);
        } catch (Exception e) {
            log.debug("failed parsing sql:{}, mode:{}", sqlText, context.getMode(), e);
        }
        return type;
    }
}
