/*
 * Gives SQL-diagnosis code access to stored diagnosis results through SqlDiagnosisDao. Saving,
 * replacing, listing, aggregation, per-tenant counts, trend series and removal are passed to the
 * DAO as they are. Only saveList and foundRowsOrElse add logic of their own.
 */
package com.veldevel.ocp.perf.sql.diag.internal.access;

import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.perf.sql.diag.access.SqlDiagnosisAccess;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.monitordb.dao.SqlDiagnosisDao;
import com.veldevel.ocp.perf.sql.diag.param.DiagnosisQueryParam;
import com.veldevel.ocp.perf.sql.entity.SeriesCount;
import com.veldevel.ocp.perf.sql.entity.TenantAnomalySqlStatEntity;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlDiagnosisDbAccessImpl implements SqlDiagnosisAccess {

    @Autowired
    private SqlDiagnosisDao sqlDiagnosisDao;

    @Override
    public void saveList(List<SqlDiagnosisEntity> entities) {
        // commons-collections4 treats a null or empty list as empty, so the DAO is not called at
        // all when there is nothing to save.
        if (CollectionUtils.isNotEmpty(entities)) {
            sqlDiagnosisDao.saveList(entities);
        }
    }

    @Override
    public void batchReplaceInto(List<SqlDiagnosisEntity> entities) {
        sqlDiagnosisDao.batchReplaceInto(entities);
    }

    @Override
    public List<SqlDiagnosisEntity> listDiagnosis(DiagnosisQueryParam param) {
        return sqlDiagnosisDao.listDiagnosis(param);
    }

    @Override
    public List<String> listDatabases(DiagnosisQueryParam param) {
        return sqlDiagnosisDao.listDatabases(param);
    }

    @Override
    public List<SqlDiagnosisEntity> listDiagnosisAggregation(DiagnosisQueryParam param) {
        return sqlDiagnosisDao.listDiagnosisAggregation(param);
    }

    @Override
    public List<TenantAnomalySqlStatEntity> countGroupByTenant(Long starTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName) {
        return sqlDiagnosisDao.countGroupByTenant(starTimeUs, endTimeUs, obClusterId, clusterName);
    }

    /**
     * Overload without cluster id and name; only the time range reaches the DAO's two-argument
     * query, unlike the cluster-filtered version above.
     */
    @Override
    public List<TenantAnomalySqlStatEntity> countGroupByTenant(Long starTimeUs, Long endTimeUs) {
        return sqlDiagnosisDao.countGroupByTenant(starTimeUs, endTimeUs);
    }

    @Override
    public List<TenantAnomalySqlStatEntity> countUserSqlGroupByTenant(Long startTimeUs,
            Long endTimeUs, Long obClusterId, String clusterName) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public Long foundRowsOrElse(Long rows) {
        // The DAO's found-rows value wins; only when it is null is the caller's rows returned,
        // e.g. foundRowsOrElse(25L) gives 25 only if the DAO reports nothing.
        Long foundRows = sqlDiagnosisDao.foundRows();
        return foundRows == null ? rows : foundRows;
    }

    @Override
    public void removeAll() {
        sqlDiagnosisDao.removeAll();
    }

    @Override
    public List<SeriesCount> querySqlDiagnosisTendency(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName) {
        // Delegates to the DAO method clusterSqlDiagnosisTendency, passing the arguments in the
        // same order.
        return sqlDiagnosisDao.clusterSqlDiagnosisTendency(startTimeUs, endTimeUs, obClusterId, clusterName);
    }
}
