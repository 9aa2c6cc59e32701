/*
 * MyBatis mapper over the SQL audit stat history table. Rows are written per snapshot in chunked
 * multi-row inserts, and a snapshot's rows can be deleted before it is collected again. Reads
 * either return raw snapshot rows or sum executions, failures, CPU time and elapsed time per
 * tenant or per SQL over a snapshot or a time range. The shared SQL fragments are concatenated
 * into the annotations, so every parameter object using one must supply the placeholders it names.
 */
package com.veldevel.ocp.perf.sql.diag.monitordb.dao;

import com.veldevel.ocp.perf.sql.diag.model.SqlAuditStatQueryForReport;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditTenantSummaryQueryParam;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.param.SqlAuditStatQueryParam;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SqlAuditStatDao {

    /**
     * Also used by the V2 table's snapshot query; the parameter needs obClusterId, clusterName,
     * obTenantId and snapshotId.
     */
    String SNAPSHOT_FILTER = " WHERE ob_cluster_id = #{obClusterId} AND cluster_name = #{clusterName}"
            + " AND ob_tenant_id = #{obTenantId} AND snapshot_id = #{snapshotId}";

    /**
     * Also reused by the summary mappers, so renaming an alias here changes their result columns
     * too.
     */
    String SUMS = "SUM(executions) executions, SUM(fail_count) fail_count, SUM(total_cpu_time) total_cpu_time,"
            + " SUM(total_elapsed_time) total_elapsed_time";

    /**
     * A snapshot counts only when its whole interval lies inside the range; for example the range
     * 100 to 200 keeps a snapshot from 120 to 180 but not one from 90 to 150.
     */
    String TIME_RANGE = " AND begin_interval_time >= #{startTimeUs} AND end_interval_time <= #{endTimeUs}";

    @Select("SELECT * FROM ob_hist_sql_audit_stat" + SNAPSHOT_FILTER + " ORDER BY id")
    List<SqlAuditStatEntity> queryForSnapshot(SqlAuditStatQueryParam queryParam);

    /**
     * Inserts the list in chunks of size rows, one insertList call per chunk.
     */
    default void batchInsert(List<SqlAuditStatEntity> list, int size) {
        // size must be positive, since i advances by it; 25 rows with size 10 give chunks of 10,
        // 10 and 5, and an empty list makes no call.
        for (int i = 0; i < list.size(); i += size) {
            // subList is a view backed by the list, so the list must not be structurally changed
            // while the call runs.
            insertList(list.subList(i, Math.min(i + size, list.size())));
        }
    }

    /**
     * The list must not be empty, because the foreach must render at least one row after VALUES;
     * the chunks from batchInsert always hold at least one row.
     */
    @Insert("<script>INSERT INTO ob_hist_sql_audit_stat (ob_cluster_id, cluster_name, ob_tenant_id, snapshot_id,"
            + " begin_interval_time, end_interval_time, ob_db_id, db_name, sql_id, executions, fail_count,"
            + " total_cpu_time, total_elapsed_time) VALUES <foreach collection='list' item='e' separator=','>"
            + "(#{e.obClusterId}, #{e.clusterName}, #{e.obTenantId}, #{e.snapshotId}, #{e.beginIntervalTime},"
            + " #{e.endIntervalTime}, #{e.obDbId}, #{e.dbName}, #{e.sqlId}, #{e.executions}, #{e.failCount},"
            + " #{e.totalCpuTime}, #{e.totalElapsedTime})</foreach></script>")
    void insertList(@Param("list") List<SqlAuditStatEntity> list);

    /**
     * Deletes the tenant's rows of the snapshot, so that the snapshot's stats collected again replace them.
     */
    @Delete("DELETE FROM ob_hist_sql_audit_stat" + SNAPSHOT_FILTER)
    void replaceSnapshot(SqlAuditStatQueryParam queryParam);

    /**
     * The tenant's stats in the snapshot, summed over its SQLs; null when it has none.
     */
    @Select("SELECT ob_cluster_id, cluster_name, ob_tenant_id, snapshot_id, " + SUMS + " FROM ob_hist_sql_audit_stat"
            + SNAPSHOT_FILTER + " GROUP BY ob_cluster_id, cluster_name, ob_tenant_id, snapshot_id")
    SqlAuditStatEntity query(SqlAuditStatQueryParam queryParam);

    /**
     * The tenant's stats per SQL over the snapshots within the time range, most CPU time first.
     */
    @Select("SELECT ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, db_name, sql_id, " + SUMS
            + " FROM ob_hist_sql_audit_stat WHERE ob_cluster_id = #{obClusterId} AND cluster_name = #{clusterName}"
            + " AND ob_tenant_id = #{obTenantId}" + TIME_RANGE
            + " GROUP BY ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, db_name, sql_id"
            + " ORDER BY total_cpu_time DESC")
    List<SqlAuditStatEntity> queryForReport(SqlAuditStatQueryForReport param);

    /**
     * Clears the rows of every cluster, tenant and snapshot.
     */
    @Delete("DELETE FROM ob_hist_sql_audit_stat")
    void deleteAll();

    /**
     * The cluster's stats per tenant over the snapshots within the time range.
     */
    @Select("SELECT ob_cluster_id, cluster_name, ob_tenant_id, " + SUMS + " FROM ob_hist_sql_audit_stat"
            + " WHERE ob_cluster_id = #{obClusterId} AND cluster_name = #{clusterName}" + TIME_RANGE
            + " GROUP BY ob_cluster_id, cluster_name, ob_tenant_id ORDER BY ob_tenant_id")
    List<SqlAuditStatEntity> queryTenantSummary(SqlAuditTenantSummaryQueryParam param);
}
