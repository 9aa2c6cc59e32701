/*
 * Persists diagnosis task runs and looks up the latest run by task name; the status change returns
 * an int count.
 */
package com.veldevel.ocp.perf.sql.diag.access;

import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;

public interface OcpPerfSqlDiagnosisTaskAccess {

    void save(OcpPerfSqlDiagnosisTaskEntity entity);

    int compareAndSetStatus(OcpPerfSqlDiagnosisTaskEntity entity, ObPerfTaskStatus newStatus);

    Long getLastExecuteTime(String taskName);

    OcpPerfSqlDiagnosisTaskEntity getLastExecutionForUpdate(String taskName);

    void removeAll();
}
