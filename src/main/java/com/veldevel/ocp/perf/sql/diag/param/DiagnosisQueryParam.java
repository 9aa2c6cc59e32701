/*
 * Lombok data bean holding the filters of a diagnosis query: cluster, tenant, database, statement
 * id, start and end times, and a paging offset and limit.
 */
package com.veldevel.ocp.perf.sql.diag.param;

import lombok.Data;

@Data
public class DiagnosisQueryParam {
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private String dbName;
    private String sqlId;
    private Long startTimeUs;
    private Long endTimeUs;
    private Integer offset;
    private Integer limit;
}
