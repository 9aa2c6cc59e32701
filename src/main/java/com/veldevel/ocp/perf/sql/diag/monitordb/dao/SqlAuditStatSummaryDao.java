package com.veldevel.ocp.perf.sql.diag.monitordb.dao;

import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditSqlSummeryQueryParam;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Summaries of a tenant's audit stats over the snapshots within a time range. timeout is in microseconds, as the
 * query-timeout setting, and bounds the query through MariaDB's max_statement_time (seconds); level is not used, the
 * tables holding one level of rows (one per SQL and snapshot). The summary is null when no row matches.
 */
@Mapper
public interface SqlAuditStatSummaryDao {

    /**
     * The timeout is in microseconds; dividing by 1000000.0 keeps fractions, so 500000 gives 0.5
     * seconds. With a null timeout no prefix is added and the query runs unbounded. This opens
     * <script>, which the statement must close.
     */
    String TIMEOUT = "<script><if test='timeout != null'><bind name='timeoutSeconds' value='timeout / 1000000.0'/>"
            + "SET STATEMENT max_statement_time = #{timeoutSeconds} FOR </if>";

    /**
     * The averages divide the sums rather than averaging the rows. For example, CPU times 600 and
     * 300 over 1 and 2 executions give 900 / 3 = 300. Zero executions give NULL.
     */
    String SUMMARY = "SELECT COUNT(DISTINCT sql_id) sql_count, " + SqlAuditStatDao.SUMS
            + ", SUM(total_cpu_time) / SUM(executions) avg_cpu_time,"
            + " SUM(total_elapsed_time) / SUM(executions) avg_elapsed_time FROM ";

    /**
     * Inside <script>, so <= has to be written as &lt;=. Both bounds are microseconds and must lie
     * around a snapshot's whole interval.
     */
    String TENANT_FILTER = " WHERE ob_cluster_id = #{obClusterId} AND cluster_name = #{clusterName}"
            + " AND ob_tenant_id = #{obTenantId} AND begin_interval_time >= #{startTimeUs}"
            + " AND end_interval_time &lt;= #{endTimeUs}";

    /**
     * An aggregate without GROUP BY returns one row even when nothing matches; HAVING drops it so
     * the mapper returns null. It closes </script>, so it must come last.
     */
    String NONE_IF_EMPTY = " HAVING COUNT(*) > 0</script>";

    /**
     * level is bound but never read.
     */
    @Select(TIMEOUT + SUMMARY + "ob_hist_sql_audit_stat" + TENANT_FILTER + NONE_IF_EMPTY)
    SqlAuditStatSummaryEntity queryByTenant(@Param("timeout") Integer timeout, @Param("level") Integer level,
            @Param("obClusterId") Long obClusterId, @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId, @Param("startTimeUs") Long startTimeUs,
            @Param("endTimeUs") Long endTimeUs);

    /**
     * Each sql_id appears once, in no set order.
     */
    @Select(TIMEOUT + "SELECT DISTINCT sql_id FROM ob_hist_sql_audit_stat" + TENANT_FILTER + "</script>")
    List<String> querySqlIdListByTenant(@Param("timeout") Integer timeout, @Param("level") Integer level,
            @Param("obClusterId") Long obClusterId, @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId, @Param("startTimeUs") Long startTimeUs,
            @Param("endTimeUs") Long endTimeUs);

    /**
     * The param must carry timeout and every TENANT_FILTER field, plus sqlId.
     */
    @Select(TIMEOUT + SUMMARY + "ob_hist_sql_audit_stat" + TENANT_FILTER + " AND sql_id = #{sqlId}" + NONE_IF_EMPTY)
    SqlAuditStatSummaryEntity queryBySqlId(SqlAuditSqlSummeryQueryParam param);
}
