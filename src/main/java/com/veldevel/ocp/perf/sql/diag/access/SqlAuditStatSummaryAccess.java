/*
 * Reads aggregated SQL audit statistics for a whole tenant over a microsecond time window, or for
 * one SQL id.
 */
package com.veldevel.ocp.perf.sql.diag.access;

import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditSqlSummeryQueryParam;

public interface SqlAuditStatSummaryAccess {

    SqlAuditStatSummaryEntity queryByTenant(Integer timeout, Integer level, Long obClusterId, String clusterName,
            Long obTenantId, Long startTimeUs, Long endTimeUs);

    SqlAuditStatSummaryEntity queryBySqlId(SqlAuditSqlSummeryQueryParam param);
}
