package com.veldevel.ocp.perf.sql.constants;

import java.util.List;

/**
 * SQL audit stat tables, one per stat level; the name is also the key of the roll-up progress
 * rows of that level.
 */
public final class StatTableName {

    /**
     * The three levels give sql_audit_stat_0, sql_audit_stat_1 and sql_audit_stat_2.
     */
    public static final List<String> SQL_STAT_ALL = List.of(sqlStatTable(0), sqlStatTable(1), sqlStatTable(2));

    private StatTableName() {}

    /**
     * Level 1, for example, gives sql_audit_stat_1.
     */
    public static String sqlStatTable(int level) {
        return "sql_audit_stat_" + level;
    }
}
