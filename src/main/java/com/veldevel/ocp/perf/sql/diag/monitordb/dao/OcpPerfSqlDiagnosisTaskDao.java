/*
 * MyBatis mapper over the diagnosis task table that records task runs and guards changes to their
 * status.
 */
package com.veldevel.ocp.perf.sql.diag.monitordb.dao;

import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface OcpPerfSqlDiagnosisTaskDao {

    /**
     * The generated id is written back into the entity, and compareAndSetStatus later matches on
     * it.
     */
    @Insert("INSERT INTO ocp_perf_sql_diagnosis_task (task_name, begin_interval_time, end_interval_time,"
            + " execute_time, status) VALUES (#{taskName}, #{beginIntervalTime}, #{endIntervalTime}, #{executeTime},"
            + " #{status})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void save(OcpPerfSqlDiagnosisTaskEntity entity);

    /**
     * Optimistic update that changes the row only while its stored status still equals the
     * entity's; returns the number of rows changed, 0 when another writer moved the status first.
     */
    @Update("UPDATE ocp_perf_sql_diagnosis_task SET status = #{newStatus}"
            + " WHERE id = #{entity.id} AND status = #{entity.status}")
    int compareAndSetStatus(@Param("entity") OcpPerfSqlDiagnosisTaskEntity entity,
            @Param("newStatus") ObPerfTaskStatus newStatus);

    /**
     * Null when the task has no rows.
     */
    @Select("SELECT MAX(execute_time) FROM ocp_perf_sql_diagnosis_task WHERE task_name = #{taskName}")
    Long getLastExecuteTime(String taskName);

    /**
     * Locks the newest run's row for the rest of the transaction, so concurrent callers wait on
     * it; a tie on execute_time goes to the higher id.
     */
    @Select("SELECT * FROM ocp_perf_sql_diagnosis_task WHERE task_name = #{taskName}"
            + " ORDER BY execute_time DESC, id DESC LIMIT 1 FOR UPDATE")
    OcpPerfSqlDiagnosisTaskEntity getLastExecutionForUpdate(String taskName);

    @Delete("DELETE FROM ocp_perf_sql_diagnosis_task")
    void removeAll();
}
