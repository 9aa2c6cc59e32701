/*
 * Runs the tenant summary, the SQL id list and the per-SQL summary against the V2 table. They are
 * built from the same fragments as SqlAuditStatSummaryDao, so the timeout binding, the tenant and
 * time filters and the empty-result rule are identical. Any change to those fragments changes both
 * mappers.
 */
package com.veldevel.ocp.perf.sql.diag.monitordb.dao;

import static com.veldevel.ocp.perf.sql.diag.monitordb.dao.SqlAuditStatSummaryDao.NONE_IF_EMPTY;
import static com.veldevel.ocp.perf.sql.diag.monitordb.dao.SqlAuditStatSummaryDao.SUMMARY;
import static com.veldevel.ocp.perf.sql.diag.monitordb.dao.SqlAuditStatSummaryDao.TENANT_FILTER;
import static com.veldevel.ocp.perf.sql.diag.monitordb.dao.SqlAuditStatSummaryDao.TIMEOUT;

import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditSqlSummeryQueryParam;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The same summaries as {@link SqlAuditStatSummaryDao}, from the V2 table.
 */
@Mapper
public interface SqlAuditStatSummaryV2Dao {

    /**
     * With a timeout of 2000000, max_statement_time is bound to 2.0 seconds; a null timeout leaves
     * out the SET STATEMENT prefix.
     */
    @Select(TIMEOUT + SUMMARY + "ob_hist_sql_audit_stat_v2" + TENANT_FILTER + NONE_IF_EMPTY)
    SqlAuditStatSummaryEntity queryByTenant(@Param("timeout") Integer timeout, @Param("level") Integer level,
            @Param("obClusterId") Long obClusterId, @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId, @Param("startTimeUs") Long startTimeUs,
            @Param("endTimeUs") Long endTimeUs);

    /**
     * Closes the script itself, because this query has no HAVING clause and so does not use
     * NONE_IF_EMPTY.
     */
    @Select(TIMEOUT + "SELECT DISTINCT sql_id FROM ob_hist_sql_audit_stat_v2" + TENANT_FILTER + "</script>")
    List<String> querySqlIdListByTenant(@Param("timeout") Integer timeout, @Param("level") Integer level,
            @Param("obClusterId") Long obClusterId, @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId, @Param("startTimeUs") Long startTimeUs,
            @Param("endTimeUs") Long endTimeUs);

    /**
     * sqlId is read from the param object, which must also carry every field that TENANT_FILTER
     * names.
     */
    @Select(TIMEOUT + SUMMARY + "ob_hist_sql_audit_stat_v2" + TENANT_FILTER + " AND sql_id = #{sqlId}" + NONE_IF_EMPTY)
    SqlAuditStatSummaryEntity queryBySqlId(SqlAuditSqlSummeryQueryParam param);
}
