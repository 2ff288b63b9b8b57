/*
 * Fills a SQL text entity's parameterized statement once and counts the outcome in Micrometer. It
 * either parameterizes the raw text by tenant mode or reuses statements already parsed in the
 * shared context. init must run as the PostConstruct hook before parseAttribute, because the parse
 * timer and the three counters it registers are used on every parse call. Skipped, parsed and
 * failed outcomes are counted separately, and parse time is recorded only when parsing is
 * attempted.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.common.meter.MeterUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.perf.sql.SqlAttributeParseContext;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PostConstruct;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Fills the entity's parameterized statement and records the parse duration and the parsed, skipped
 * and failed counts in Micrometer.
 */
@Slf4j
@Component
@Data
public class SqlStatementParser implements SqlAttributeParser {
    @Autowired
    private MeterRegistry meterRegistry;

    /**
     * Supplies the flag that selects the ANTLR parser on the mode-based path.
     */
    @Autowired
    private SqlStatProperties properties;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * Registered in init; each is null until then, so parseAttribute must not run before Spring
     * has called init.
     */
    private DistributionSummary parseDuration;
    private Counter failedCounter;
    private Counter parsedCounter;
    private Counter skippedCounter;

    @PostConstruct
    public void init() {
        // The service level objectives 50 to 3000 add histogram buckets at those values, read in
        // the declared base unit of ms.
        this.parseDuration = DistributionSummary
                .builder("sql_statement_parse_duration")
                .description("SQL statement parse duration")
                .baseUnit("ms")
                .serviceLevelObjectives(
                        50, 100, 200, 300, 500, 1000, 2000, 3000)
                .register(meterRegistry);
        this.failedCounter = Counter.builder("failed_count_of_sql_statement_parse")
                .description("Number of failed sql when parsing sql statement")
                .register(meterRegistry);
        this.parsedCounter = Counter.builder("parsed_count_of_sql_statement_parse")
                .description("Number of successfully parsed sql when parsing sql statement")
                .register(meterRegistry);
        this.skippedCounter = Counter.builder("skipped_count_of_sql_statement_parse")
                .description("Number of skipped sql when parsing sql statement")
                .register(meterRegistry);
    }

    @Override
    public void parseAttribute(SqlTextEntity entity, SqlAttributeParseContext context) {
        // An entity that already has a statement is left untouched, so running the parser again
        // neither reparses nor recounts it.
        if (StringUtils.isNotEmpty(entity.getStatement())) {
            return;
        }
        String statement = null;
        try {
            // Texts the utility treats as unparsable are counted as skipped and keep a null
            // statement.
            if (SqlStatUtils.notParsable(entity.getSqlText())) {
                log.debug("skip parsing sql:{}, mode:{}", entity.getSqlText(), context.getMode());
                skippedCounter.increment();
            } else if (context.getParsedSqlStatements() == null) {
                // Without pre-parsed statements in the context, the raw text is parameterized
                // according to the tenant mode.
                statement = MeterUtils.time(parseDuration, () -> SqlStatUtils.safeParameterizeSqlLiteral(
                        context.getMode(),
                        entity.getSqlText(),
                        false,
                        properties.isUseAntlr()));
            } else {
                // When the context already carries parsed statements, they are handed to the
                // parameterizer instead of parsing by mode again.
                statement = MeterUtils.time(parseDuration, () -> SqlStatUtils.doSafeParameterizeSqlLiteral(
                        entity.getSqlText(),
                        context.getParsedSqlStatements(),
                        false,
                        false));
            }
            // A null result from either parameterizer is counted neither as parsed nor as failed.
            if (statement != null) {
                parsedCounter.increment();
            }
        } catch (Exception e) {
            // Any exception counts as failed, is logged only at debug level and leaves the
            // statement null.
            log.debug("failed parsing sql:{}, mode:{}", entity.getSqlText(), context.getMode(), e);
            failedCounter.increment();
        }
        // Runs on every path past the early return, so skipped, failed and null-result texts all
        // end with a null statement.
        entity.setStatement(statement);
    }

}
