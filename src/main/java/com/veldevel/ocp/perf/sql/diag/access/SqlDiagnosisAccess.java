/*
 * Data access for SQL diagnosis rows. Rows are written as a list or by replacement, and listed
 * with their databases or aggregations per query parameter. Anomalies can be counted per tenant,
 * or as a series over a microsecond time window.
 */
package com.veldevel.ocp.perf.sql.diag.access;

import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.param.DiagnosisQueryParam;
import com.veldevel.ocp.perf.sql.entity.SeriesCount;
import com.veldevel.ocp.perf.sql.entity.TenantAnomalySqlStatEntity;

import java.util.List;

public interface SqlDiagnosisAccess {

    void saveList(List<SqlDiagnosisEntity> entities);

    void batchReplaceInto(List<SqlDiagnosisEntity> entities);

    List<SqlDiagnosisEntity> listDiagnosis(DiagnosisQueryParam param);

    List<String> listDatabases(DiagnosisQueryParam param);

    List<SqlDiagnosisEntity> listDiagnosisAggregation(DiagnosisQueryParam param);

    List<TenantAnomalySqlStatEntity> countGroupByTenant(Long starTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName);

    List<TenantAnomalySqlStatEntity> countGroupByTenant(Long starTimeUs, Long endTimeUs);

    List<TenantAnomalySqlStatEntity> countUserSqlGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName);

    Long foundRowsOrElse(Long rows);

    void removeAll();

    List<SeriesCount> querySqlDiagnosisTendency(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName);
}
