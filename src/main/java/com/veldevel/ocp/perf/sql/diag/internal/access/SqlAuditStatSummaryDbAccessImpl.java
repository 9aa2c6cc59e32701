/*
 * Builds SQL audit summaries by querying both the original and the V2 summary DAO with the same
 * arguments and merging what they return. When only one side has data it is used as is. When both
 * do, SqlStatMapper.accumulate combines them, and for tenant summaries the SQL count is then
 * recomputed from the distinct SQL ids of both sources.
 */
package com.veldevel.ocp.perf.sql.diag.internal.access;

import com.veldevel.ocp.perf.sql.diag.access.SqlAuditStatSummaryAccess;
import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.diag.monitordb.dao.SqlAuditStatSummaryDao;
import com.veldevel.ocp.perf.sql.diag.monitordb.dao.SqlAuditStatSummaryV2Dao;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditSqlSummeryQueryParam;
import com.veldevel.ocp.perf.sql.internal.util.SqlStatMapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlAuditStatSummaryDbAccessImpl implements SqlAuditStatSummaryAccess {

    @Autowired
    private SqlAuditStatSummaryDao summaryDao;

    @Autowired
    private SqlAuditStatSummaryV2Dao summaryV2Dao;

    @Override
    public SqlAuditStatSummaryEntity queryByTenant(Integer timeout, Integer level, Long obClusterId, String clusterName,
            Long obTenantId, Long startTimeUs, Long endTimeUs) {
        SqlAuditStatSummaryEntity sqlAuditStatSummaryEntity1 =
                summaryDao.queryByTenant(timeout, level, obClusterId, clusterName, obTenantId, startTimeUs, endTimeUs);

        SqlAuditStatSummaryEntity sqlAuditStatSummaryEntity2 =
                summaryV2Dao.queryByTenant(timeout, level, obClusterId, clusterName, obTenantId, startTimeUs, endTimeUs);

        // With either side missing there is no merge: the other entity is returned as is, and the
        // result is null only when both are null.
        if (sqlAuditStatSummaryEntity1 == null || sqlAuditStatSummaryEntity2 == null) {
            return sqlAuditStatSummaryEntity1 == null ? sqlAuditStatSummaryEntity2 : sqlAuditStatSummaryEntity1;
        } else {
            SqlAuditStatSummaryEntity sqlAuditStatSummaryEntity =
                    SqlStatMapper.accumulate(sqlAuditStatSummaryEntity1, sqlAuditStatSummaryEntity2);

            // Id lists are fetched only when both summaries exist, so a single-source result keeps
            // its own sqlCount.
            List<String> sqlIdList1 = summaryDao.querySqlIdListByTenant(timeout, level, obClusterId, clusterName,
                    obTenantId, startTimeUs, endTimeUs);
            List<String> sqlIdList2 = summaryV2Dao.querySqlIdListByTenant(timeout, level, obClusterId, clusterName,
                    obTenantId, startTimeUs, endTimeUs);

            // The set counts an id found in both sources once: ids {a, b, c} and {b, c, d} give a
            // count of 4 rather than 6.
            Set<String> sqlIdSet = new HashSet<>();
            sqlIdSet.addAll(sqlIdList1);
            sqlIdSet.addAll(sqlIdList2);
            sqlAuditStatSummaryEntity.setSqlCount((long) sqlIdSet.size());

            return sqlAuditStatSummaryEntity;
        }
    }

    @Override
    public SqlAuditStatSummaryEntity queryBySqlId(SqlAuditSqlSummeryQueryParam param) {
        SqlAuditStatSummaryEntity sqlAuditStatSummaryEntity1 = summaryDao.queryBySqlId(param);
        SqlAuditStatSummaryEntity sqlAuditStatSummaryEntity2 = summaryV2Dao.queryBySqlId(param);
        // Same either-or rule as queryByTenant; the accumulated entity is returned without any
        // SQL-count correction.
        if (sqlAuditStatSummaryEntity1 == null || sqlAuditStatSummaryEntity2 == null) {
            return sqlAuditStatSummaryEntity1 == null ? sqlAuditStatSummaryEntity2 : sqlAuditStatSummaryEntity1;
        } else {
            return SqlStatMapper.accumulate(sqlAuditStatSummaryEntity1, sqlAuditStatSummaryEntity2);
        }
    }
}
