package com.veldevel.ocp.perf.sql.diag.monitordb.dao;

import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface OcpPerfSqlDiagnosisTaskDao {

    void save(OcpPerfSqlDiagnosisTaskEntity entity);

    int compareAndSetStatus(@Param("entity") OcpPerfSqlDiagnosisTaskEntity entity,
            @Param("newStatus") ObPerfTaskStatus newStatus);

    Long getLastExecuteTime(String taskName);

    OcpPerfSqlDiagnosisTaskEntity getLastExecutionForUpdate(String taskName);

    void removeAll();
}
