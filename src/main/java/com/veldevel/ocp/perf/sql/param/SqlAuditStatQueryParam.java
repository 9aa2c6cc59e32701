/*
 * Lombok data bean selecting one tenant's audit statistics in one snapshot.
 */
package com.veldevel.ocp.perf.sql.param;

import lombok.Data;

@Data
public class SqlAuditStatQueryParam {
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private Long snapshotId;
}
