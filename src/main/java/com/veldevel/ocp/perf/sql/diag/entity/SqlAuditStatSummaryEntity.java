/*
 * Totals and averages of SQL audit statistics: statement count, executions, failures, CPU time and
 * elapsed time.
 */
package com.veldevel.ocp.perf.sql.diag.entity;

import lombok.Data;

@Data
public class SqlAuditStatSummaryEntity {
    private Long sqlCount;
    private Long executions;
    private Long failCount;
    private Long totalCpuTime;
    private Long totalElapsedTime;
    private Double avgCpuTime;
    private Double avgElapsedTime;
}
