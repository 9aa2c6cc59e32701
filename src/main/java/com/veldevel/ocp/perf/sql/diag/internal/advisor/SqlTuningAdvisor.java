/*
 * Advisor contract: needTuning reports whether an advisor applies to a SQL given its audit
 * summary, and advise returns that SQL's advices, possibly none.
 */
package com.veldevel.ocp.perf.sql.diag.internal.advisor;

import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;

import java.util.List;

public interface SqlTuningAdvisor {

    List<SqlAdvice> advise(SqlStatDataContext context, SqlInfo sqlInfo);

    boolean needTuning(SqlAuditStatSummary statSummary, SqlInfo sqlInfo);

}
