/*
 * Spring bean holding settings injected once at startup; no placeholder has a default, so a
 * missing key stops the application context from starting.
 */
package com.veldevel.ocp.core.property;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings read from application.properties under "ocp.property.".
 */
@Getter
@Component
public class PropertyManager {

    /**
     * Boxed Boolean, so Lombok names the getter getEnableExtraDiagnoseCollect, not
     * isEnableExtraDiagnoseCollect.
     */
    @Value("${ocp.property.enable-extra-diagnose-collect}")
    private Boolean enableExtraDiagnoseCollect;

    @Value("${ocp.property.query-slow-sql-expired-seconds}")
    private long querySlowSqlExpiredSeconds;

    @Value("${ocp.property.query-slowsql-limit}")
    private Integer querySlowsqlLimit;

    @Value("${ocp.property.query-slowsql-stat-include-inner}")
    private Boolean querySlowsqlStatIncludeInner;

    @Value("${ocp.property.slow-sql-alarm-query-time-out-sec}")
    private Long slowSqlAlarmQueryTimeOutSec;

    /**
     * A primitive long, so the configured text must convert to a number or startup fails.
     */
    @Value("${ocp.property.slow-sql-data-source-circuit-breaker-seconds}")
    private long slowSqlDataSourceCircuitBreakerSeconds;

    @Value("${ocp.property.slow-sql-data-source-exclude-ob-cluster-list}")
    private String slowSqlDataSourceExcludeOBClusterList;
}
