/*
 * Parameters bound by name into the per-SQL report query: cluster, tenant and time bounds.
 */
package com.veldevel.ocp.perf.sql.diag.model;

import lombok.Data;

@Data
public class SqlAuditStatQueryForReport {
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private Long startTimeUs;
    private Long endTimeUs;
}
