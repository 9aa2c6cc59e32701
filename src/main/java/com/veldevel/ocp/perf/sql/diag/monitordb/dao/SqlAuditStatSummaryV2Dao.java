package com.veldevel.ocp.perf.sql.diag.monitordb.dao;

import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditSqlSummeryQueryParam;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SqlAuditStatSummaryV2Dao {

    SqlAuditStatSummaryEntity queryByTenant(@Param("timeout") Integer timeout, @Param("level") Integer level,
            @Param("obClusterId") Long obClusterId, @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId, @Param("startTimeUs") Long startTimeUs,
            @Param("endTimeUs") Long endTimeUs);

    List<String> querySqlIdListByTenant(@Param("timeout") Integer timeout, @Param("level") Integer level,
            @Param("obClusterId") Long obClusterId, @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId, @Param("startTimeUs") Long startTimeUs,
            @Param("endTimeUs") Long endTimeUs);

    SqlAuditStatSummaryEntity queryBySqlId(SqlAuditSqlSummeryQueryParam param);
}
