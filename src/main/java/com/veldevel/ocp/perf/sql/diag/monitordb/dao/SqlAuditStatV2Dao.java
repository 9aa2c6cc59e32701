/*
 * Reads one tenant snapshot's raw rows from the V2 table in id order, reusing the snapshot filter
 * of SqlAuditStatDao.
 */
package com.veldevel.ocp.perf.sql.diag.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.param.SqlAuditStatQueryParam;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SqlAuditStatV2Dao {

    @Select("SELECT * FROM ob_hist_sql_audit_stat_v2" + SqlAuditStatDao.SNAPSHOT_FILTER + " ORDER BY id")
    List<SqlAuditStatEntity> queryForSnapshot(SqlAuditStatQueryParam queryParam);
}
