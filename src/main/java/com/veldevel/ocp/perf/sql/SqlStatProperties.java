package com.veldevel.ocp.perf.sql;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * SQL statistics settings, bound from ocp.perf.sql.stat.* in application.properties, which gives their
 * defaults (e.g. ocp.perf.sql.stat.max-query-range=30d).
 */
@Component
@ConfigurationProperties(prefix = "ocp.perf.sql.stat")
@Data
public class SqlStatProperties {

    /**
     * Query timeout in microseconds, handed to the monitor-database queries.
     */
    private Integer queryTimeout;
    private int slowSqlLimit;
    private boolean countSlowSqlExplicitly;
    private boolean displayParseFailedSql;
    private boolean useAntlr;
    private boolean enableSqlParseService;
    private Duration sqlParseLookBack;
    private int sqlParseBatchSize;

    private Duration dbObIdCacheExpiration;
    private int obDbIdCacheSize;
    private Duration dbNameCacheExpiration;
    private int dbNameCacheSize;
    private Duration clusterCacheExpiration;
    private int clusterCacheSize;
    private Duration tenantCacheExpiration;
    private int tenantCacheSize;
    private Duration contextExpiration;
    private int contextCacheSize;

    /**
     * Also the query interval of the top level in getSqlSpecs.
     */
    private Duration maxQueryRange;
    private int maximumServerNumToQuerySingleLevel;
    private Duration sqlStatLevel0Retention;
    private Duration sqlStatLevel1Retention;
    private Duration sqlStatLevel2Retention;
    private Duration sqlStatLevel1MinQueryInterval;
    private Duration sqlStatLevel2MinQueryInterval;
    private Duration planRetention;

    /**
     * Levels 0, 1, 2 of the SQL stat tables. A level serves queries up to the minimum query
     * interval of the next level; the top level serves up to the max query range.
     */
    public SqlStatSpecs getSqlSpecs() {
        // Example: with level-1 and level-2 minimum intervals of 1h and 1d and a max range of 30d,
        // a 30m query uses level 0, a 6h query level 1 and a 10d query level 2.
        return new SqlStatSpecs(Arrays.asList(
                new Spec(sqlStatLevel0Retention, sqlStatLevel1MinQueryInterval),
                new Spec(sqlStatLevel1Retention, sqlStatLevel2MinQueryInterval),
                new Spec(sqlStatLevel2Retention, maxQueryRange)));
    }

    /**
     * Plans are kept at one level only, so they have no query interval.
     */
    public List<Spec> getPlanSpecs() {
        return Collections.singletonList(new Spec(planRetention, null));
    }

    @Data
    @AllArgsConstructor
    public static class Spec {
        public Duration retention;
        public Duration queryInterval;
    }

    @Data
    @AllArgsConstructor
    public static class SqlStatSpecs {
        public List<Spec> specs;

        public Spec get(int level) {
            return specs.get(level);
        }

        public Duration maxRetention() {
            // Throws NoSuchElementException when specs is empty.
            return specs.stream().map(Spec::getRetention).max(Duration::compareTo).get();
        }

        /**
         * The lowest level whose query interval covers the duration, else the top level.
         */
        public int determineLevel(Duration duration) {
            for (int level = 0; level < specs.size(); level++) {
                // Equal counts as covered, so with a 1h interval a 1h query stays on that level.
                if (specs.get(level).queryInterval.compareTo(duration) >= 0) {
                    return level;
                }
            }
            // A range longer than every interval, even beyond maxQueryRange, still gets the top
            // level.
            return specs.size() - 1;
        }
    }
}
