package com.veldevel.ocp.perf.sql.diag.entity;

import lombok.Data;

/**
 * Times are epoch microseconds. count is only filled by the aggregation query.
 */
@Data
public class SqlDiagnosisEntity {
    private Long id;
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private String dbName;
    private String sqlId;
    private String diagnosisType;
    private String diagnosis;
    private Long firstExecuteTime;
    private Long lastExecuteTime;
    private Long count;
}
