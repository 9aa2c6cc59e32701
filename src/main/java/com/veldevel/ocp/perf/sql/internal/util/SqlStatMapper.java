/*
 * Merges two audit summaries into a new one by adding their counters and deriving the averages
 * again from the sums. The method only reads its inputs and never changes them.
 */
package com.veldevel.ocp.perf.sql.internal.util;

import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;

public class SqlStatMapper {

    /**
     * Sums the stats of two summaries (null as 0) and recomputes the averages from the sums.
     */
    public static SqlAuditStatSummaryEntity accumulate(SqlAuditStatSummaryEntity a, SqlAuditStatSummaryEntity b) {
        SqlAuditStatSummaryEntity sum = new SqlAuditStatSummaryEntity();
        sum.setSqlCount(add(a.getSqlCount(), b.getSqlCount()));
        sum.setExecutions(add(a.getExecutions(), b.getExecutions()));
        sum.setFailCount(add(a.getFailCount(), b.getFailCount()));
        sum.setTotalCpuTime(add(a.getTotalCpuTime(), b.getTotalCpuTime()));
        sum.setTotalElapsedTime(add(a.getTotalElapsedTime(), b.getTotalElapsedTime()));
        // The averages come from the summed totals, not from the inputs' averages. A summary of 1
        // execution with 10 total and one of 3 executions with 90 total give 100 / 4 = 25, not the
        // mean of 10 and 30, which is 20.
        sum.setAvgCpuTime(avg(sum.getTotalCpuTime(), sum.getExecutions()));
        sum.setAvgElapsedTime(avg(sum.getTotalElapsedTime(), sum.getExecutions()));
        return sum;
    }

    private static long add(Long x, Long y) {
        // A null counter counts as 0, so a summary with no counters set adds nothing.
        return (x == null ? 0L : x) + (y == null ? 0L : y);
    }

    private static double avg(long total, long executions) {
        // Zero executions give 0 instead of the NaN that 0.0 / 0 would produce.
        return executions == 0L ? 0D : (double) total / executions;
    }
}
