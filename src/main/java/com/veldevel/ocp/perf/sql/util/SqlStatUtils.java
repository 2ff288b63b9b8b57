/*
 * Turns SQL text into typed tokens and uses them for two jobs: rewriting the text with each
 * literal as '?', and listing the tables it names. parseSqlStatements is the single tokenizer. The
 * parameterizer rebuilds the text token by token, while the table reader drops spaces, comments
 * and hints, then reads the names that follow table keywords. All members are static, and the two
 * keyword sets are only read. An open quote or block comment makes parseSqlStatements throw
 * IllegalArgumentException, which safeParameterizeSqlLiteral and getTableNameFromSql catch.
 */
package com.veldevel.ocp.perf.sql.util;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Parameterizes SQL literals and reads table names with a small tokenizer of its own. There is no
 * ANTLR grammar here: the useAntlr flag is accepted, and both paths use this tokenizer.
 */
@Slf4j
public class SqlStatUtils {

    /**
     * Longer texts are not parsed.
     */
    private static final int MAX_PARSABLE_SQL_LENGTH = 65536;

    /**
     * Words after which a minus sign is a sign, not a subtraction.
     */
    private static final Set<String> UNARY_MINUS_KEYWORDS = new HashSet<>(Arrays.asList(
            "SELECT", "WHERE", "AND", "OR", "NOT", "ON", "WHEN", "THEN", "ELSE", "CASE", "IN", "IS", "LIKE",
            "BETWEEN", "VALUES", "VALUE", "SET", "BY", "HAVING", "LIMIT", "OFFSET", "RETURN", "DEFAULT",
            "INTERVAL", "DIV", "MOD", "XOR", "REGEXP", "ANY", "ALL", "SOME"));

    /**
     * Words after which getTableNameFromSql reads a table name; UPDATE is passed over after KEY or
     * FOR.
     */
    private static final Set<String> TABLE_KEYWORDS = new HashSet<>(Arrays.asList("FROM", "JOIN", "UPDATE", "INTO"));

    /**
     * When parameterizing, SPACE tokens and unkept COMMENT tokens become one space, LITERAL
     * becomes '?', and every other type, HINT included, is copied as written.
     */
    public enum TokenType {
        WORD, QUOTED, LITERAL, SYMBOL, SPACE, COMMENT, HINT
    }

    /**
     * One token of a SQL text: QUOTED is a quoted identifier, LITERAL a string or number, HINT a
     * hint or executable comment.
     */
    @Data
    @AllArgsConstructor
    public static class SqlToken {
        private TokenType type;
        private String text;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PerfSqlStatTable {
        private String dbName;
        private String tableName;
    }

    private SqlStatUtils() {}

    public static boolean notParsable(String sql) {
        // True for text that StringUtils.isBlank rejects, for text over 65536 characters, and for
        // text holding a control character that is not whitespace, such as '\0'. Tab, CR and LF
        // pass.
        return StringUtils.isBlank(sql) || sql.length() > MAX_PARSABLE_SQL_LENGTH
                || sql.chars().anyMatch(c -> Character.isISOControl(c) && !Character.isWhitespace(c));
    }

    public static String safeParameterizeSqlLiteral(TenantMode mode, String sql, boolean displayParseFailedSql,
            boolean useAntlr) {
        // Leaves out comments other than hints and keeps IN lists unmerged, so "IN (1, 2)" becomes
        // "IN (?, ?)".
        return safeParameterizeSqlLiteral(mode, sql, displayParseFailedSql, useAntlr, false, false);
    }

    /**
     * Replaces literals with '?'. Block comments are dropped unless keepComment (hints are always
     * kept, line comments always dropped); mergeInList turns an IN list of values into "IN (?)". A
     * text that cannot be tokenized gives itself back when displayParseFailedSql, otherwise null.
     */
    public static String safeParameterizeSqlLiteral(TenantMode mode, String sql, boolean displayParseFailedSql,
            boolean useAntlr, boolean keepComment, boolean mergeInList) {
        try {
            // Tokenizing runs before any rewriting, so a failure yields no partial text; only
            // IllegalArgumentException is caught.
            return doSafeParameterizeSqlLiteral(sql, parseSqlStatements(mode, sql), keepComment, mergeInList);
        } catch (IllegalArgumentException e) {
            log.debug("failed to parameterize sql:{}, mode:{}", sql, mode, e);
            return displayParseFailedSql ? sql : null;
        }
    }

    public static String doSafeParameterizeSqlLiteral(String sql, List<List<SqlToken>> statements,
            boolean keepComment, boolean mergeInList) {
        // Rebuilds each statement on its own and joins the non-empty ones with "; ". With
        // mergeInList, "SELECT * FROM t WHERE a = 'x'  AND b IN (1, 2);" gives "SELECT * FROM t
        // WHERE a = ? AND b IN (?)". The double space collapses, 'x' becomes '?', and the empty
        // statement after ';' is dropped.
        List<String> parts = new ArrayList<>();
        for (List<SqlToken> tokens : statements) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tokens.size(); i++) {
                SqlToken token = tokens.get(i);
                if (token.type == TokenType.SPACE
                        || token.type == TokenType.COMMENT && !(keepComment && token.text.startsWith("/*"))) {
                    // Adds a space only after a non-space character, so runs of spaces and dropped
                    // comments become one space and none leads the statement.
                    if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                        sb.append(' ');
                    }
                } else if (token.type == TokenType.LITERAL) {
                    sb.append('?');
                } else {
                    sb.append(token.text);
                    // Only the word IN, in any case, tries a merge. For "IN (SELECT ...)",
                    // valueListEnd returns -1 and the list is copied token by token.
                    int end = mergeInList && token.type == TokenType.WORD && "IN".equalsIgnoreCase(token.text)
                            ? valueListEnd(tokens, i + 1) : -1;
                    if (end > 0) {
                        sb.append(" (?)");
                        // Jumps to the closing ')', so the loop's i++ resumes after the list.
                        i = end;
                    }
                }
            }
            String part = sb.toString().trim();
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        String result = String.join("; ", parts);
        log.debug("parameterized sql:{} to:{}", sql, result);
        return result;
    }

    /**
     * Splits the text into statements (at ';') of tokens. In MySQL mode "..." is a string and
     * backslash escapes in strings; in Oracle mode "..." is a quoted identifier. Throws
     * IllegalArgumentException on an unterminated quote or comment.
     */
    public static List<List<SqlToken>> parseSqlStatements(TenantMode mode, String sql) {
        boolean oracle = mode == TenantMode.ORACLE;
        List<List<SqlToken>> statements = new ArrayList<>();
        List<SqlToken> tokens = new ArrayList<>();
        int n = sql.length();
        int i = 0;
        // Each branch moves i past one token and sets its type, and the token text is then
        // sql.substring(start, i). Branch order matters: comments are matched before '/' or '-'
        // can become symbols, and prefixed x'..' literals are matched before a word could take the
        // prefix letter.
        while (i < n) {
            char c = sql.charAt(i);
            // The zero char stands for past the end, so two-character checks fail on the last
            // character.
            char next = i + 1 < n ? sql.charAt(i + 1) : 0;
            int start = i;
            TokenType type;
            if (Character.isWhitespace(c)) {
                i = skipSpaces(sql, i);
                type = TokenType.SPACE;
            } else if (c == '/' && next == '*') {
                int end = sql.indexOf("*/", i + 2);
                if (end < 0) {
                    throw new IllegalArgumentException("unterminated comment at " + i);
                }
                i = end + 2;
                type = sql.startsWith("/*+", start) || sql.startsWith("/*!", start) ? TokenType.HINT
                        : TokenType.COMMENT;
            } else if (c == '#' && !oracle
                    || c == '-' && next == '-' && (oracle || i + 2 >= n || Character.isWhitespace(sql.charAt(i + 2)))) {
                // In MySQL mode "--" starts a comment only before whitespace or the end, so "a--1"
                // is not a comment. In Oracle mode any "--" does, and '#' is a word character
                // instead. The newline is left for the next SPACE token.
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
                type = TokenType.COMMENT;
            } else if (c == '\'' || c == '"') {
                i = skipQuoted(sql, i, c, !oracle);
                type = c == '"' && oracle ? TokenType.QUOTED : TokenType.LITERAL;
            } else if (c == '`') {
                i = skipQuoted(sql, i, c, false);
                type = TokenType.QUOTED;
            } else if ("xXbBnN".indexOf(c) >= 0 && next == '\'') {
                // The quote scan starts at the quote after the prefix, while start stays on the
                // prefix, so x'AB' is one LITERAL that includes its prefix.
                i = skipQuoted(sql, i + 1, '\'', !oracle);
                type = TokenType.LITERAL;
            } else if (isWordChar(c, oracle) && !Character.isDigit(c) || c == ':' && isWordChar(next, oracle)) {
                // A word starts with a non-digit word character, or is a ':' bind name such as
                // :id. Digits start numbers instead, so "1abc" splits into a LITERAL and a WORD.
                i++;
                while (i < n && isWordChar(sql.charAt(i), oracle)) {
                    i++;
                }
                type = TokenType.WORD;
            } else if (isNumberStart(sql, i, oracle)) {
                i = skipNumber(sql, i);
                type = TokenType.LITERAL;
            } else if (c == '-' && unaryMinus(tokens) && isNumberStart(sql, skipSpaces(sql, i + 1), oracle)) {
                // A sign is joined to its number, spaces included, as one LITERAL. In "a = - 5"
                // the text "- 5" becomes '?'. In "a - 5" the word a rules out a sign, so '-' stays
                // a SYMBOL.
                i = skipNumber(sql, skipSpaces(sql, i + 1));
                type = TokenType.LITERAL;
            } else {
                i++;
                type = TokenType.SYMBOL;
            }
            // A ';' that is a SYMBOL ends the statement and is not kept as a token; one inside
            // quotes or comments was already taken with them.
            if (c == ';' && type == TokenType.SYMBOL) {
                statements.add(tokens);
                tokens = new ArrayList<>();
            } else {
                tokens.add(new SqlToken(type, sql.substring(start, i)));
            }
        }
        // Adds the last statement even when it is empty, so "a;" gives two lists, the second
        // empty, and an empty text gives one empty list.
        statements.add(tokens);
        return statements;
    }

    /**
     * Tables named after FROM, JOIN, UPDATE and INTO (and after commas of FROM and UPDATE lists),
     * with their database when given as db.table, quotes stripped, each once. A text that cannot be
     * tokenized has no tables.
     */
    public static List<PerfSqlStatTable> getTableNameFromSql(String sql, TenantMode mode) {
        if (StringUtils.isBlank(sql)) {
            return new ArrayList<>();
        }
        List<SqlToken> tokens;
        try {
            // Flattening finds tables in every statement, because the ';' tokens were never
            // stored.
            tokens = parseSqlStatements(mode, sql).stream().flatMap(List::stream)
                    .filter(t -> t.type != TokenType.SPACE && t.type != TokenType.COMMENT && t.type != TokenType.HINT)
                    .collect(Collectors.toList());
        } catch (IllegalArgumentException e) {
            log.debug("failed to read tables from sql:{}", sql, e);
            return new ArrayList<>();
        }
        Set<PerfSqlStatTable> tables = new LinkedHashSet<>();
        // The outer loop visits every token, even when the inner loop has read past it, so a JOIN
        // taken as an alias there is still seen here. "FROM db1.t1 AS a, `t2` b JOIN t3" yields
        // (db1, t1), (null, t2) and (null, t3).
        for (int i = 0; i < tokens.size(); i++) {
            // word is set only for a WORD token, so a quoted `from` is not a keyword, while prev
            // is uppercased whatever its type.
            String word = tokens.get(i).type == TokenType.WORD ? tokens.get(i).text.toUpperCase(Locale.ROOT) : "";
            String prev = i > 0 ? tokens.get(i - 1).text.toUpperCase(Locale.ROOT) : "";
            // ON DUPLICATE KEY UPDATE and FOR UPDATE name no table
            if (!TABLE_KEYWORDS.contains(word) || "UPDATE".equals(word) && ("KEY".equals(prev) || "FOR".equals(prev))) {
                continue;
            }
            int k = readTable(tokens, i + 1, tables);
            while (k > 0 && ("FROM".equals(word) || "UPDATE".equals(word))) {
                // skip an alias, then go on after a comma
                if (k < tokens.size() && "AS".equalsIgnoreCase(tokens.get(k).text)) {
                    k++;
                }
                if (k < tokens.size() && isName(tokens.get(k))) {
                    k++;
                }
                // Only a ',' continues the list. Anything else, or a readTable miss such as the
                // '(' of a subquery, sets -1 and ends it.
                k = k < tokens.size() && isSymbol(tokens.get(k), ",") ? readTable(tokens, k + 1, tables) : -1;
            }
        }
        return new ArrayList<>(tables);
    }

    /**
     * A table name given as db.table wins over the given database; quotes and backticks are
     * stripped from both.
     */
    public static Pair<String, String> getRealDbNameAndTableName(String dbName, String tableName) {
        // Splits at the first dot only, so "a.b.c" gives database a and table b.c. Without a dot,
        // the given dbName is kept.
        if (tableName != null && tableName.contains(".")) {
            int dot = tableName.indexOf('.');
            dbName = tableName.substring(0, dot);
            tableName = tableName.substring(dot + 1);
        }
        return Pair.of(StringUtils.strip(dbName, "`\""), StringUtils.strip(tableName, "`\""));
    }

    private static int readTable(List<SqlToken> tokens, int k, Set<PerfSqlStatTable> tables) {
        // Reads one name, or db.table when a '.' and a second name follow, and returns the index
        // after it, or -1 when k holds no name. DUAL is not recorded but still counts as read, so
        // a list after it goes on.
        if (k >= tokens.size() || !isName(tokens.get(k))) {
            return -1;
        }
        String dbName = null;
        String tableName = unquote(tokens.get(k));
        if (k + 2 < tokens.size() && isSymbol(tokens.get(k + 1), ".") && isName(tokens.get(k + 2))) {
            dbName = tableName;
            tableName = unquote(tokens.get(k + 2));
            k += 2;
        }
        if (!"DUAL".equalsIgnoreCase(tableName)) {
            tables.add(new PerfSqlStatTable(dbName, tableName));
        }
        return k + 1;
    }

    private static boolean isName(SqlToken token) {
        // Bind names starting with ':' are WORD tokens but never table names.
        return token.type == TokenType.QUOTED || token.type == TokenType.WORD && !token.text.startsWith(":");
    }

    private static boolean isSymbol(SqlToken token, String symbol) {
        return token.type == TokenType.SYMBOL && token.text.equals(symbol);
    }

    private static String unquote(SqlToken token) {
        // Drops the first and last characters, the backticks or double quotes; doubled quotes
        // inside stay doubled.
        return token.type == TokenType.QUOTED ? token.text.substring(1, token.text.length() - 1) : token.text;
    }

    /**
     * Index of the ')' closing a list of values only, starting at the next '(' from i; -1 if none.
     */
    private static int valueListEnd(List<SqlToken> tokens, int i) {
        while (i < tokens.size() && tokens.get(i).type == TokenType.SPACE) {
            i++;
        }
        if (i >= tokens.size() || !isSymbol(tokens.get(i), "(")) {
            return -1;
        }
        // Only SPACE tokens are skipped before '('. Inside, only literals, '?', ':' names, commas,
        // spaces and comments may appear, with at least one value, so "IN ()" and "IN ((1))" both
        // give -1 and stay as written.
        boolean hasValue = false;
        for (int k = i + 1; k < tokens.size(); k++) {
            SqlToken token = tokens.get(k);
            if (token.type == TokenType.LITERAL || isSymbol(token, "?")
                    || token.type == TokenType.WORD && token.text.startsWith(":")) {
                hasValue = true;
            } else if (isSymbol(token, ")")) {
                return hasValue ? k : -1;
            } else if (!isSymbol(token, ",") && token.type != TokenType.SPACE && token.type != TokenType.COMMENT) {
                return -1;
            }
        }
        return -1;
    }

    private static boolean unaryMinus(List<SqlToken> tokens) {
        // Looks back past spaces, comments and hints. A listed keyword, or any symbol except ')'
        // and '?', allows a sign, while a literal or quoted name does not. No earlier token in the
        // statement, as right after ';', also allows one.
        for (int k = tokens.size() - 1; k >= 0; k--) {
            SqlToken token = tokens.get(k);
            switch (token.type) {
                case SPACE:
                case COMMENT:
                case HINT:
                    continue;
                case WORD:
                    return UNARY_MINUS_KEYWORDS.contains(token.text.toUpperCase(Locale.ROOT));
                case SYMBOL:
                    return !token.text.equals(")") && !token.text.equals("?");
                default:
                    return false;
            }
        }
        return true;
    }

    private static boolean isWordChar(char c, boolean oracle) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || oracle && c == '#';
    }

    private static int skipSpaces(String sql, int i) {
        while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * Index after the quoted text starting at i; a doubled quote, and with backslash a \-escaped
     * character, stays inside.
     */
    private static int skipQuoted(String sql, int i, char quote, boolean backslash) {
        // Expects the opening quote at i. For 'it''s' the doubled quote is skipped and the scan
        // ends after the last one, and with backslash on, 'a\'b' ends at its final quote. A
        // backslash as the last character runs past the end and throws.
        for (int k = i + 1; k < sql.length(); k++) {
            char c = sql.charAt(k);
            if (backslash && c == '\\') {
                k++;
            } else if (c == quote) {
                if (k + 1 < sql.length() && sql.charAt(k + 1) == quote) {
                    k++;
                } else {
                    return k + 1;
                }
            }
        }
        throw new IllegalArgumentException("unterminated " + quote + " at " + i);
    }

    private static boolean isNumberStart(String sql, int i, boolean oracle) {
        // An out-of-range i gives false, since a skipSpaces result passed in may reach the end.
        if (i >= sql.length()) {
            return false;
        }
        char c = sql.charAt(i);
        if (Character.isDigit(c)) {
            return true;
        }
        // .5 is a number, t.5 or `t`.5 is not
        char prev = i > 0 ? sql.charAt(i - 1) : ' ';
        return c == '.' && i + 1 < sql.length() && Character.isDigit(sql.charAt(i + 1))
                && !isWordChar(prev, oracle) && "`\")".indexOf(prev) < 0;
    }

    /**
     * Index after the number starting at i: 0x hex, 0b binary, or digits with optional fraction and
     * exponent.
     */
    private static int skipNumber(String sql, int i) {
        int n = sql.length();
        // If no digit follows the prefix, as in "0x" alone, the scan falls through and reads just
        // "0", leaving "x" to become a WORD.
        if (sql.startsWith("0x", i) || sql.startsWith("0X", i) || sql.startsWith("0b", i) || sql.startsWith("0B", i)) {
            int k = i + 2;
            while (k < n && Character.digit(sql.charAt(k), 16) >= 0) {
                k++;
            }
            if (k > i + 2) {
                return k;
            }
        }
        while (i < n && Character.isDigit(sql.charAt(i))) {
            i++;
        }
        if (i < n && sql.charAt(i) == '.') {
            i++;
            while (i < n && Character.isDigit(sql.charAt(i))) {
                i++;
            }
        }
        // An exponent is taken only when a digit follows the optional sign, so "2.5E-3" is one
        // number while "1e" stops before the e.
        if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
            int k = i + 1;
            if (k < n && (sql.charAt(k) == '+' || sql.charAt(k) == '-')) {
                k++;
            }
            if (k < n && Character.isDigit(sql.charAt(k))) {
                i = k;
                while (i < n && Character.isDigit(sql.charAt(i))) {
                    i++;
                }
            }
        }
        return i;
    }
}
