package com.veldevel.ocp.common.sql;

import java.util.Locale;

/**
 * SQL statement types, read from the leading keyword of a statement.
 */
public enum SqlType {
    SELECT,
    INSERT,
    UPDATE,
    DELETE,
    REPLACE,
    MERGE,
    CREATE,
    ALTER,
    DROP,
    TRUNCATE,
    SET,
    SHOW,
    CALL,
    BEGIN,
    START,
    COMMIT,
    ROLLBACK,
    OTHER;

    /**
     * Reads the leading keyword, case-insensitive, after leading whitespace, comments and opening
     * parentheses. A text without a known keyword (or null) is OTHER; a leading WITH is a query.
     */
    public static SqlType quickParseSqlType(String sql) {
        // null and an empty or blank text all come out OTHER.
        if (sql == null) {
            return OTHER;
        }
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            // Parentheses are skipped so that "(SELECT ...) UNION ..." still reads as SELECT.
            if (Character.isWhitespace(c) || c == '(') {
                i++;
            } else if (sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                // An unclosed block comment means no keyword follows, hence OTHER.
                if (end < 0) {
                    return OTHER;
                }
                i = end + 2;
            } else if (c == '#' || sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                // A line comment without a newline runs to the end of the text, so no statement
                // follows.
                if (end < 0) {
                    return OTHER;
                }
                i = end + 1;
            } else {
                break;
            }
        }
        int start = i;
        // Only letters form the keyword. Example: "select*from t" reads "select".
        while (i < n && Character.isLetter(sql.charAt(i))) {
            i++;
        }
        // Locale.ROOT keeps the case mapping independent of the host locale; under some locales
        // 'i' does not upper-case to 'I'.
        String keyword = sql.substring(start, i).toUpperCase(Locale.ROOT);
        if ("WITH".equals(keyword)) {
            return SELECT;
        }
        for (SqlType type : values()) {
            if (type.name().equals(keyword)) {
                return type;
            }
        }
        return OTHER;
    }
}
