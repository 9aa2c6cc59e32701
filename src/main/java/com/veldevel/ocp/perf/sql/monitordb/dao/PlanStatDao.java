/*
 * MyBatis mapper over ob_hist_plan_stat that reads one statement's plan rows within a collect-time
 * window. Both queries share FILTER. It always matches cluster, tenant and statement id, and adds
 * the database name and database id only when the parameter sets them.
 */
package com.veldevel.ocp.perf.sql.monitordb.dao;

import com.veldevel.ocp.perf.sql.model.PlanStatDetail;
import com.veldevel.ocp.perf.sql.param.QueryTopPlanParam;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface PlanStatDao {

    /**
     * The <if> tags work only inside the <script> that each query wraps around itself. Fields of
     * the parameter are reached as p.x because it is bound under the name p.
     */
    String FILTER = " FROM ob_hist_plan_stat WHERE cluster_id = #{p.clusterId} AND tenant_id = #{p.tenantId}"
            + " AND sql_id = #{p.sqlId}<if test='p.dbName != null'> AND db_name = #{p.dbName}</if>"
            + "<if test='p.obDbId != null'> AND ob_db_id = #{p.obDbId}</if>"
            + " AND collect_time BETWEEN #{startTimeUs} AND #{endTimeUs}";

    /**
     * cpu_time is in microseconds, the average per execution in milliseconds.
     */
    @Select("<script>SELECT plan_type, plan_union_hash, first_load_time AS first_load_time_us, executions,"
            + " timeout_count, cpu_time / executions / 1000 AS avg_cpu_time" + FILTER
            + " ORDER BY collect_time, id</script>")
    List<PlanStatDetail> listPlan(@Param("p") QueryTopPlanParam param, @Param("startTimeUs") long startTimeUs,
            @Param("endTimeUs") long endTimeUs);

    /**
     * Selects the newest row with a non-null explain for one plan type and hash, or returns null
     * when there is none. LIMIT 1 keeps a single row when several snapshots stored an explain.
     */
    @Select("<script>SELECT plan_explain" + FILTER + " AND plan_type = #{planType} AND plan_union_hash = #{planUnionHash}"
            + " AND plan_explain IS NOT NULL ORDER BY collect_time DESC LIMIT 1</script>")
    String getPlanExplain(@Param("p") QueryTopPlanParam param, @Param("startTimeUs") long startTimeUs,
            @Param("endTimeUs") long endTimeUs, @Param("planType") String planType,
            @Param("planUnionHash") String planUnionHash);
}
