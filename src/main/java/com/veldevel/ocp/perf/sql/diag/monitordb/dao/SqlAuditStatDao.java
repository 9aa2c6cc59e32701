package com.veldevel.ocp.perf.sql.diag.monitordb.dao;

import com.veldevel.ocp.perf.sql.diag.model.SqlAuditStatQueryForReport;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditTenantSummaryQueryParam;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.param.SqlAuditStatQueryParam;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SqlAuditStatDao {

    List<SqlAuditStatEntity> queryForSnapshot(SqlAuditStatQueryParam queryParam);

    /**
     * Inserts the list in chunks of size rows, one insertList call per chunk.
     */
    default void batchInsert(List<SqlAuditStatEntity> list, int size) {
        for (int i = 0; i < list.size(); i += size) {
            insertList(list.subList(i, Math.min(i + size, list.size())));
        }
    }

    void insertList(@Param("list") List<SqlAuditStatEntity> list);

    void replaceSnapshot(SqlAuditStatQueryParam queryParam);

    SqlAuditStatEntity query(SqlAuditStatQueryParam queryParam);

    List<SqlAuditStatEntity> queryForReport(SqlAuditStatQueryForReport param);

    void deleteAll();

    List<SqlAuditStatEntity> queryTenantSummary(SqlAuditTenantSummaryQueryParam param);
}
