package com.veldevel.ocp.perf.sql.model;

import lombok.Data;

/**
 * Audit statistics of one statement; the average times are in milliseconds.
 */
@Data
public class SqlAuditStatSummary {
    private Long tenantId;
    public String dbName;
    public Long obDbId;
    public String sqlId;
    /**
     * Boxed, so null means no value, which is distinct from an average of 0.
     */
    private Double avgCpuTime;
    private Double avgElapsedTime;
}
