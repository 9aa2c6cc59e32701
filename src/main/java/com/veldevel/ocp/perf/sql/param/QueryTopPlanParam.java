/*
 * Lombok builder bean of one statement's plan query: cluster, tenant, statement id, optional
 * database name and id, a time window, and whether to attach plan explains.
 */
package com.veldevel.ocp.perf.sql.param;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryTopPlanParam {
    private Long clusterId;
    private Long tenantId;
    private String sqlId;
    private String dbName;
    private Long obDbId;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private boolean attachPlanExplain;
}
