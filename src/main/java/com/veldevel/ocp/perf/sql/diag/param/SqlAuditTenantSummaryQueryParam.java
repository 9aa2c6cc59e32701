/*
 * Lombok data bean of a cluster and a time range, used for tenant-level audit summaries.
 */
package com.veldevel.ocp.perf.sql.diag.param;

import lombok.Data;

@Data
public class SqlAuditTenantSummaryQueryParam {
    private Long obClusterId;
    private String clusterName;
    private Long startTimeUs;
    private Long endTimeUs;
}
