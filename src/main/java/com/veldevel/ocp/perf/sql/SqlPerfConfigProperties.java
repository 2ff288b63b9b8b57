package com.veldevel.ocp.perf.sql;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "ocp.perf.sql.config")
@Data
public class SqlPerfConfigProperties {

    /**
     * Bound from ocp.perf.sql.config.enable-slow-sql-alarm; reads false when unset.
     */
    private boolean enableSlowSqlAlarm;

    /**
     * Reads false when unset.
     */
    private boolean splitQueryRangeByRollUpResult;

    /**
     * One global switch; the cluster and tenant do not change the answer.
     */
    public boolean enableSlowSqlAlarm(Long clusterId, Long tenantId) {
        return enableSlowSqlAlarm;
    }
}
