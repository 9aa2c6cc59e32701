package com.veldevel.ocp.perf.sql.diag.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.param.SqlAuditStatQueryParam;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SqlAuditStatV2Dao {

    List<SqlAuditStatEntity> queryForSnapshot(SqlAuditStatQueryParam queryParam);
}
