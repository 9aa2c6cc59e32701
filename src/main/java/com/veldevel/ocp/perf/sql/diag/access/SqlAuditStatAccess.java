/*
 * Data access for SQL audit statistic rows. Rows are read per query parameter for snapshots,
 * reports and tenant summaries, and written in batches.
 */
package com.veldevel.ocp.perf.sql.diag.access;

import com.veldevel.ocp.perf.sql.diag.model.SqlAuditStatQueryForReport;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditTenantSummaryQueryParam;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.param.SqlAuditStatQueryParam;

import java.util.List;

public interface SqlAuditStatAccess {

    List<SqlAuditStatEntity> queryForSnapshot(SqlAuditStatQueryParam queryParam);

    void batchInsert(List<SqlAuditStatEntity> entities);

    void replaceSnapshot(SqlAuditStatQueryParam queryParam);

    SqlAuditStatEntity query(SqlAuditStatQueryParam queryParam);

    List<SqlAuditStatEntity> queryForReport(SqlAuditStatQueryForReport param);

    void deleteAll();

    List<SqlAuditStatEntity> queryTenantSummary(SqlAuditTenantSummaryQueryParam param);
}
