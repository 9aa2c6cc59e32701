package com.veldevel.ocp.perf.sql.diag.monitordb.dao;

import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.param.DiagnosisQueryParam;
import com.veldevel.ocp.perf.sql.entity.SeriesCount;
import com.veldevel.ocp.perf.sql.entity.TenantAnomalySqlStatEntity;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * A diagnosis falls within a time range when the SQL was executed in it (first execute time to last execute time).
 */
@Mapper
public interface SqlDiagnosisDao {

    /**
     * Ends with </script>, so a statement using it must start with <script> and put nothing after
     * it. An empty list leaves VALUES with nothing after it.
     */
    String ROWS = " ocp_perf_sql_diagnosis (ob_cluster_id, cluster_name, ob_tenant_id, db_name, sql_id, diagnosis_type,"
            + " diagnosis, first_execute_time, last_execute_time) VALUES <foreach collection='list' item='e'"
            + " separator=','>(#{e.obClusterId}, #{e.clusterName}, #{e.obTenantId}, #{e.dbName}, #{e.sqlId},"
            + " #{e.diagnosisType}, #{e.diagnosis}, #{e.firstExecuteTime}, #{e.lastExecuteTime})</foreach></script>";

    /**
     * Each filter is added only when its value is non-null; with both null, every cluster matches.
     */
    String CLUSTER_FILTER = "<if test='obClusterId != null'> AND ob_cluster_id = #{obClusterId}</if>"
            + "<if test='clusterName != null'> AND cluster_name = #{clusterName}</if>";

    /**
     * An overlap test: the diagnosis's span [first, last] meets [start, end]. For example, first 5
     * and last 20 match the range 10 to 30. Both bounds must be non-null, or no row matches.
     */
    String TIME_RANGE = " last_execute_time >= #{startTimeUs} AND first_execute_time &lt;= #{endTimeUs}";

    /**
     * <where> drops the leading AND of whichever filter comes first and omits WHERE when none
     * applies. The time range needs both bounds; with only one set, no time filter is used.
     */
    String FILTER = "<where><if test='startTimeUs != null and endTimeUs != null'>" + TIME_RANGE + "</if>"
            + CLUSTER_FILTER + "<if test='obTenantId != null'> AND ob_tenant_id = #{obTenantId}</if>"
            + "<if test='dbName != null'> AND db_name = #{dbName}</if>"
            + "<if test='sqlId != null'> AND sql_id = #{sqlId}</if></where>";

    /**
     * OFFSET is added only together with LIMIT; an offset alone is ignored.
     */
    String PAGE = "<if test='limit != null'> LIMIT #{limit}<if test='offset != null'> OFFSET #{offset}</if></if>";

    @Insert("<script>INSERT INTO" + ROWS)
    void saveList(List<SqlDiagnosisEntity> entities);

    /**
     * A row clashing on a primary or unique key is deleted and inserted anew rather than updated
     * in place.
     */
    @Insert("<script>REPLACE INTO" + ROWS)
    void batchReplaceInto(List<SqlDiagnosisEntity> entities);

    /**
     * The rows matching all of the filters the param has, latest first, in the param's page; FOUND_ROWS() then
     * gives the count without the page, on the same connection.
     */
    @Select("<script>SELECT SQL_CALC_FOUND_ROWS * FROM ocp_perf_sql_diagnosis" + FILTER
            + " ORDER BY last_execute_time DESC, id DESC" + PAGE + "</script>")
    List<SqlDiagnosisEntity> listDiagnosis(DiagnosisQueryParam param);

    @Select("<script>SELECT DISTINCT db_name FROM ocp_perf_sql_diagnosis" + FILTER + " ORDER BY db_name</script>")
    List<String> listDatabases(DiagnosisQueryParam param);

    /**
     * One row per SQL: its diagnosis types, the first and last execute times and the number of diagnoses.
     */
    @Select("<script>SELECT SQL_CALC_FOUND_ROWS ob_cluster_id, cluster_name, ob_tenant_id, db_name, sql_id,"
            + " GROUP_CONCAT(DISTINCT diagnosis_type ORDER BY diagnosis_type) diagnosis_type,"
            + " MIN(first_execute_time) first_execute_time, MAX(last_execute_time) last_execute_time, COUNT(*) count"
            + " FROM ocp_perf_sql_diagnosis" + FILTER + " GROUP BY ob_cluster_id, cluster_name, ob_tenant_id,"
            + " db_name, sql_id ORDER BY last_execute_time DESC, sql_id" + PAGE + "</script>")
    List<SqlDiagnosisEntity> listDiagnosisAggregation(DiagnosisQueryParam param);

    /**
     * The time range is always applied here, so null bounds return no rows; the cluster filters
     * stay optional.
     */
    @Select("<script>SELECT ob_tenant_id, COUNT(*) count FROM ocp_perf_sql_diagnosis WHERE" + TIME_RANGE
            + CLUSTER_FILTER + " GROUP BY ob_tenant_id ORDER BY ob_tenant_id</script>")
    List<TenantAnomalySqlStatEntity> countGroupByTenant(@Param("startTimeUs") Long startTimeUs,
            @Param("endTimeUs") Long endTimeUs, @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName);

    /**
     * All clusters: a mapper cannot hold two statements of one name, so this passes null cluster
     * filters to the four-argument query.
     */
    default List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs) {
        return countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }

    /**
     * Meaningful only right after a SQL_CALC_FOUND_ROWS query on the same connection; any
     * statement in between changes the count.
     */
    @Select("SELECT FOUND_ROWS()")
    Long foundRows();

    /**
     * Deletes every diagnosis, of every cluster and tenant.
     */
    @Delete("DELETE FROM ocp_perf_sql_diagnosis")
    void removeAll();

    /**
     * The number of diagnoses first executed in each hour of the time range.
     */
    @Select("<script>SELECT FLOOR(first_execute_time / 3600000000) * 3600000000 timestamp, COUNT(*) count"
            + " FROM ocp_perf_sql_diagnosis WHERE first_execute_time BETWEEN #{startTimeUs} AND #{endTimeUs}"
            + CLUSTER_FILTER + " GROUP BY 1 ORDER BY 1</script>")
    List<SeriesCount> clusterSqlDiagnosisTendency(@Param("startTimeUs") Long startTimeUs,
            @Param("endTimeUs") Long endTimeUs, @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName);
}
