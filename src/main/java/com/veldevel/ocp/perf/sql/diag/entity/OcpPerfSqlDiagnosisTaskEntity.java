package com.veldevel.ocp.perf.sql.diag.entity;

import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One run of a named scan task over [beginIntervalTime, endIntervalTime], in microseconds;
 * executor is the address of the server that ran it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpPerfSqlDiagnosisTaskEntity {

    private Long id;

    private String taskName;

    private Long beginIntervalTime;

    /**
     * getLastExecuteTime returns this value from the task's latest saved row.
     */
    private Long endIntervalTime;

    /**
     * One of RUNNING, SUCCESS or FAILED.
     */
    private ObPerfTaskStatus status;

    private String executor;

    private OffsetDateTime createTime;
}
