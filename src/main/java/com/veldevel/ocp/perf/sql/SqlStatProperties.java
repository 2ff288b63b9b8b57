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
 * SQL statistics settings, bound from ocp.perf.sql.stat.* (e.g. ocp.perf.sql.stat.max-query-range=30d).
 */
@Component
@ConfigurationProperties(prefix = "ocp.perf.sql.stat")
@Data
public class SqlStatProperties {

    /**
     * Query timeout in microseconds, handed to the monitor-database queries.
     */
    private Integer queryTimeout = 30000000;
    private int slowSqlLimit = 1000;
    private boolean countSlowSqlExplicitly = false;
    private boolean displayParseFailedSql = false;
    private boolean useAntlr = false;
    private boolean enableSqlParseService = true;
    private Duration sqlParseLookBack = Duration.ofDays(1);
    private int sqlParseBatchSize = 1000;

    private Duration dbObIdCacheExpiration = Duration.ofMinutes(10);
    private int obDbIdCacheSize = 10000;
    private Duration dbNameCacheExpiration = Duration.ofMinutes(10);
    private int dbNameCacheSize = 10000;
    private Duration clusterCacheExpiration = Duration.ofMinutes(10);
    private int clusterCacheSize = 1000;
    private Duration tenantCacheExpiration = Duration.ofMinutes(10);
    private int tenantCacheSize = 10000;
    private Duration contextExpiration = Duration.ofMinutes(1);
    private int contextCacheSize = 1000;

    private Duration maxQueryRange = Duration.ofDays(30);
    private int maximumServerNumToQuerySingleLevel = 10;
    private Duration sqlStatLevel0Retention = Duration.ofDays(1);
    private Duration sqlStatLevel1Retention = Duration.ofDays(7);
    private Duration sqlStatLevel2Retention = Duration.ofDays(30);
    private Duration sqlStatLevel1MinQueryInterval = Duration.ofHours(1);
    private Duration sqlStatLevel2MinQueryInterval = Duration.ofDays(1);
    private Duration planRetention = Duration.ofDays(30);

    /**
     * Levels 0, 1, 2 of the SQL stat tables. A level serves queries up to the minimum query
     * interval of the next level; the top level serves up to the max query range.
     */
    public SqlStatSpecs getSqlSpecs() {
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
            return specs.stream().map(Spec::getRetention).max(Duration::compareTo).get();
        }

        /**
         * The lowest level whose query interval covers the duration, else the top level.
         */
        public int determineLevel(Duration duration) {
            for (int level = 0; level < specs.size(); level++) {
                if (specs.get(level).queryInterval.compareTo(duration) >= 0) {
                    return level;
                }
            }
            return specs.size() - 1;
        }
    }
}
