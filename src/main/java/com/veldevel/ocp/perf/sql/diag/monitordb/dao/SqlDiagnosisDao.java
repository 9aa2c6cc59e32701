package com.veldevel.ocp.perf.sql.diag.monitordb.dao;

import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.param.DiagnosisQueryParam;
import com.veldevel.ocp.perf.sql.entity.SeriesCount;
import com.veldevel.ocp.perf.sql.entity.TenantAnomalySqlStatEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SqlDiagnosisDao {

    void saveList(List<SqlDiagnosisEntity> entities);

    void batchReplaceInto(List<SqlDiagnosisEntity> entities);

    List<SqlDiagnosisEntity> listDiagnosis(DiagnosisQueryParam param);

    List<String> listDatabases(DiagnosisQueryParam param);

    List<SqlDiagnosisEntity> listDiagnosisAggregation(DiagnosisQueryParam param);

    List<TenantAnomalySqlStatEntity> countGroupByTenant(@Param("startTimeUs") Long startTimeUs,
            @Param("endTimeUs") Long endTimeUs, @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName);

    /**
     * All clusters: a mapper cannot hold two statements of one name, so this passes null cluster
     * filters to the four-argument query.
     */
    default List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs) {
        return countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }

    Long foundRows();

    void removeAll();

    List<SeriesCount> clusterSqlDiagnosisTendency(@Param("startTimeUs") Long startTimeUs,
            @Param("endTimeUs") Long endTimeUs, @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName);
}
