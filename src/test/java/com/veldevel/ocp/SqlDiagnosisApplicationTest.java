/*
 * Starts the full application context, checks that each main component resolves as a bean, and
 * checks that exactly two partition rollover policies are registered.
 */
package com.veldevel.ocp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.perf.sql.diag.SqlDiagnoseConfigService;
import com.veldevel.ocp.perf.sql.diag.access.SqlDiagnosisAccess;
import com.veldevel.ocp.perf.sql.diag.internal.advisor.CpuIncrementAdvisor;
import com.veldevel.ocp.perf.sql.diag.internal.advisor.IndexCreationAdvisor;
import com.veldevel.ocp.perf.sql.diag.internal.advisor.PlanBindingAdvisor;
import com.veldevel.ocp.service.partition.PartitioningDaemon;
import com.veldevel.ocp.service.partition.policy.NaturalTimePartitionRolloverPolicy;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest
class SqlDiagnosisApplicationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void startsWithOneBeanOfEachPart() {
        // getBean throws when a type has no bean or more than one, so each listed class must
        // resolve to exactly one bean.
        List.of(SqlDiagnosisAccess.class, CpuIncrementAdvisor.class, PlanBindingAdvisor.class,
                IndexCreationAdvisor.class, SqlDiagnoseConfigService.class, PartitioningDaemon.class)
                .forEach(context::getBean);
        // This counts the policies that PartitioningDaemon receives, so adding a new policy bean
        // must raise this number.
        assertEquals(2, context.getBeansOfType(NaturalTimePartitionRolloverPolicy.class).size());
    }
}
