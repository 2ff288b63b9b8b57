package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * Whether SQL collection (and each further pipeline) is switched on, as of updateTime.
 */
@Data
@Builder
@AllArgsConstructor
public class CollectionSwitchEvent {

    /**
     * Boxed, so null means unset. All six switches are Boolean, so reordering them silently
     * reorders the all-args constructor.
     */
    private Boolean switchOn;

    private OffsetDateTime updateTime;

    private Boolean planStatSwitchOn;

    private Boolean sqlTransactionSwitchOn;

    private Boolean sqlPlanMonitorSwitchOn;

    private Boolean sessionEventSwitchOn;

    private Boolean slowSqlSwitchOn;
}
