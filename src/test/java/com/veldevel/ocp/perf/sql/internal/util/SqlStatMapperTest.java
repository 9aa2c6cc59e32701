/*
 * Checks that SqlStatMapper.accumulate adds the counts and totals of two audit summaries and
 * derives both averages from the summed totals and executions instead of from the inputs'
 * averages.
 */
package com.veldevel.ocp.perf.sql.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;

import org.junit.jupiter.api.Test;

class SqlStatMapperTest {

    @Test
    void accumulate() {
        SqlAuditStatSummaryEntity a = summary(10L, 100L, 200L);
        a.setFailCount(2L);
        SqlAuditStatSummaryEntity sum = SqlStatMapper.accumulate(a, summary(30L, 900L, 1000L));
        assertEquals(2L, sum.getSqlCount());
        assertEquals(40L, sum.getExecutions());
        // The second summary never sets failCount, yet the sum stays 2, so an unset count adds as
        // zero.
        assertEquals(2L, sum.getFailCount());
        assertEquals(1000L, sum.getTotalCpuTime());
        assertEquals(1200L, sum.getTotalElapsedTime());
        // 1000 / 40, not the mean of the two averages (20)
        assertEquals(25D, sum.getAvgCpuTime());
        // 1200 / 40 = 30, though neither input set an average elapsed time.
        assertEquals(30D, sum.getAvgElapsedTime());

        SqlAuditStatSummaryEntity none = new SqlAuditStatSummaryEntity();
        // An entity with nothing set has no executions, and its average still comes out as 0.
        assertEquals(0D, SqlStatMapper.accumulate(none, none).getAvgCpuTime());
    }

    private static SqlAuditStatSummaryEntity summary(Long executions, Long cpu, Long elapsed) {
        SqlAuditStatSummaryEntity s = new SqlAuditStatSummaryEntity();
        s.setSqlCount(1L);
        s.setExecutions(executions);
        s.setTotalCpuTime(cpu);
        s.setTotalElapsedTime(elapsed);
        // Only the CPU average is set, giving 10 and 30 for the two summaries in accumulate.
        s.setAvgCpuTime((double) cpu / executions);
        return s;
    }
}
