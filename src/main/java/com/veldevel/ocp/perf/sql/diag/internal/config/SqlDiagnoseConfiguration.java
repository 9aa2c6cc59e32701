/*
 * Registers two Spring beans, one for each diagnosis table, each a
 * NaturalTimePartitionRolloverPolicy built by PartitioningDaemonUtils. Each is built from a table
 * name, its time column, a retention period and a prepare-ahead day count, all read from
 * SqlDiagnoseProperties.
 */
package com.veldevel.ocp.perf.sql.diag.internal.config;

import com.veldevel.ocp.perf.sql.util.PartitioningDaemonUtils;
import com.veldevel.ocp.service.partition.policy.NaturalTimePartitionRolloverPolicy;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SqlDiagnoseConfiguration {

    @Autowired
    private SqlDiagnoseProperties diagnoseProperties;

    @Bean("ocp_perf_sql_diagnosis_task")
    public NaturalTimePartitionRolloverPolicy pdForPerfTaskExecution() {
        // Retention days become a Duration once, when Spring creates the bean, so the default of
        // 30 yields Duration.ofDays(30); a null Integer here would fail bean creation on unboxing.
        return PartitioningDaemonUtils.build("ocp_perf_sql_diagnosis_task",
                "begin_interval_time", Duration.ofDays(diagnoseProperties.getDiagnosisTaskRetentionDays()),
                diagnoseProperties.getPreparePartitionAheadDays(),
                true);
    }

    @Bean("ocp_perf_sql_diagnosis")
    public NaturalTimePartitionRolloverPolicy pdForSqlDiagnosis() {
        // Built the same way, but keyed on first_execute_time with its own retention setting,
        // while sharing the prepare-ahead days.
        return PartitioningDaemonUtils.build("ocp_perf_sql_diagnosis",
                "first_execute_time", Duration.ofDays(diagnoseProperties.getSqlDiagnosisRetentionDays()),
                diagnoseProperties.getPreparePartitionAheadDays(),
                true);

    }
}
