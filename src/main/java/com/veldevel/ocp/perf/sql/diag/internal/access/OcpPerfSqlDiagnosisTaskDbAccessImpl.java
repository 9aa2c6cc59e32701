/*
 * Persists and reads SQL-diagnosis task records by passing every call straight to
 * OcpPerfSqlDiagnosisTaskDao, adding no checks, caching or transformation of its own.
 */
package com.veldevel.ocp.perf.sql.diag.internal.access;

import com.veldevel.ocp.perf.sql.diag.access.OcpPerfSqlDiagnosisTaskAccess;
import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;
import com.veldevel.ocp.perf.sql.diag.monitordb.dao.OcpPerfSqlDiagnosisTaskDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OcpPerfSqlDiagnosisTaskDbAccessImpl implements OcpPerfSqlDiagnosisTaskAccess {

    @Autowired
    private OcpPerfSqlDiagnosisTaskDao taskDao;

    @Override
    public void save(OcpPerfSqlDiagnosisTaskEntity entity) {
        taskDao.save(entity);
    }

    @Override
    public int compareAndSetStatus(OcpPerfSqlDiagnosisTaskEntity entity, ObPerfTaskStatus newStatus) {
        // The DAO's integer result is returned unchanged, so its meaning is entirely the DAO's.
        return taskDao.compareAndSetStatus(entity, newStatus);
    }

    @Override
    public Long getLastExecuteTime(String taskName) {
        return taskDao.getLastExecuteTime(taskName);
    }

    @Override
    public OcpPerfSqlDiagnosisTaskEntity getLastExecutionForUpdate(String taskName) {
        // Any locking implied by the name is done inside the DAO query, not here.
        return taskDao.getLastExecutionForUpdate(taskName);
    }

    @Override
    public void removeAll() {
        taskDao.removeAll();
    }
}
