package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;

/**
 * Audit statistics of one statement in one snapshot; times are in microseconds.
 */
@Data
public class SqlAuditStatEntity {
    private Long id;
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private Long snapshotId;
    /**
     * The snapshot's interval, kept on each row for the time-range queries.
     */
    private Long beginIntervalTime;
    private Long endIntervalTime;
    private Long obDbId;
    private String dbName;
    private String sqlId;
    private Long executions;
    private Long failCount;
    /**
     * These are totals over all executions in the snapshot. Divide by executions to get a
     * per-execution average.
     */
    private Long totalCpuTime;
    private Long totalElapsedTime;
}
