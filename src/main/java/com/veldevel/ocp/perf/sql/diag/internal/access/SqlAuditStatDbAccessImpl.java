/*
 * Serves SQL audit statistics for diagnosis from two DAOs. Snapshot reads combine rows from
 * SqlAuditStatDao and SqlAuditStatV2Dao. Insertion, snapshot replacement, single and report
 * queries, tenant summaries and deletion use only SqlAuditStatDao.
 */
package com.veldevel.ocp.perf.sql.diag.internal.access;

import com.veldevel.ocp.perf.sql.diag.access.SqlAuditStatAccess;
import com.veldevel.ocp.perf.sql.diag.model.SqlAuditStatQueryForReport;
import com.veldevel.ocp.perf.sql.diag.monitordb.dao.SqlAuditStatDao;
import com.veldevel.ocp.perf.sql.diag.monitordb.dao.SqlAuditStatV2Dao;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditTenantSummaryQueryParam;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.param.SqlAuditStatQueryParam;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SqlAuditStatDbAccessImpl implements SqlAuditStatAccess {

    @Autowired
    private SqlAuditStatDao sqlAuditStatDao;

    @Autowired
    private SqlAuditStatV2Dao sqlAuditStatV2Dao;

    @Override
    public List<SqlAuditStatEntity> queryForSnapshot(SqlAuditStatQueryParam queryParam) {
        // Rows from the first DAO come before those of the V2 DAO and nothing is deduplicated;
        // e.g. 3 rows and 2 rows give a list of 5, the first three from SqlAuditStatDao.
        List<SqlAuditStatEntity> entities = new ArrayList<>();

        List<SqlAuditStatEntity> sqlAuditStatEntities1 = sqlAuditStatDao.queryForSnapshot(queryParam);
        // Spring's CollectionUtils.isEmpty treats null as empty, so a null result from either DAO
        // adds nothing and the method returns an empty list rather than null.
        if (!CollectionUtils.isEmpty(sqlAuditStatEntities1)) {
            entities.addAll(sqlAuditStatEntities1);
        }

        List<SqlAuditStatEntity> sqlAuditStatEntities2 = sqlAuditStatV2Dao.queryForSnapshot(queryParam);
        if (!CollectionUtils.isEmpty(sqlAuditStatEntities2)) {
            entities.addAll(sqlAuditStatEntities2);
        }

        return entities;
    }

    @Override
    public void batchInsert(List<SqlAuditStatEntity> entities) {
        // The fixed 1000 is passed as the DAO's second argument on every call; inserts go only to
        // the first DAO, never to the V2 one.
        sqlAuditStatDao.batchInsert(entities, 1000);
    }

    @Override
    public void replaceSnapshot(SqlAuditStatQueryParam queryParam) {
        sqlAuditStatDao.replaceSnapshot(queryParam);
    }

    @Override
    public SqlAuditStatEntity query(SqlAuditStatQueryParam queryParam) {
        return sqlAuditStatDao.query(queryParam);
    }

    @Override
    public List<SqlAuditStatEntity> queryForReport(SqlAuditStatQueryForReport param) {
        return sqlAuditStatDao.queryForReport(param);
    }

    @Override
    public void deleteAll() {
        sqlAuditStatDao.deleteAll();
    }

    @Override
    public List<SqlAuditStatEntity> queryTenantSummary(SqlAuditTenantSummaryQueryParam param) {
        return sqlAuditStatDao.queryTenantSummary(param);
    }
}
