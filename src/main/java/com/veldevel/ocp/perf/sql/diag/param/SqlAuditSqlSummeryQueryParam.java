/*
 * Lombok data bean of the filters for one statement's audit summary: a timeout, the cluster, the
 * tenant, the statement id and a time range.
 */
package com.veldevel.ocp.perf.sql.diag.param;

import lombok.Data;

@Data
public class SqlAuditSqlSummeryQueryParam {
    private Integer timeout;
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private String sqlId;
    private Long startTimeUs;
    private Long endTimeUs;
}
