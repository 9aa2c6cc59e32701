/*
 * One run of a named diagnosis task: the interval it covered, when it ran, and its status.
 */
package com.veldevel.ocp.perf.sql.diag.entity;

import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;

import lombok.Data;

/**
 * Times are epoch microseconds.
 */
@Data
public class OcpPerfSqlDiagnosisTaskEntity {
    private Long id;
    private String taskName;
    private Long beginIntervalTime;
    private Long endIntervalTime;
    private Long executeTime;
    private ObPerfTaskStatus status;
}
