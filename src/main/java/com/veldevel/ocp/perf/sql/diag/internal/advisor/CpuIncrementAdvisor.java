/*
 * Suggests a CPU increase for a tenant whose recent CPU usage is high. advise averages the
 * tenant's CPU usage metric samples over the minute ending now. It returns one CpuIncrementAdvice
 * carrying that average only when the average exceeds CPU_LIMIT. needTuning gates the advisor by
 * SQL type alone, and the SQL passed to advise is used only for logging, so the advice reflects
 * the tenant's current load.
 */
package com.veldevel.ocp.perf.sql.diag.internal.advisor;

import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.obops.resource.TenantResourceTrendService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;
import com.veldevel.ocp.perf.sql.tuning.model.CpuIncrementAdvice;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalDouble;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CpuIncrementAdvisor extends AbstractSqlTuningAdvisor {

    /**
     * Statement types accepted by needTuning; any other type, including a null type, is rejected.
     */
    private static final Set<SqlType> SUPPORT_SQL_TYPE_SET = new HashSet<>(
            Arrays.asList(SqlType.SELECT, SqlType.SELECT_FOR_UPDATE, SqlType.UPDATE,
                    SqlType.DELETE, SqlType.INSERT, SqlType.REPLACE, SqlType.MERGE));

    /**
     * Compared strictly, so an average of exactly 0.6 gives no advice.
     */
    private static final Double CPU_LIMIT = 0.6D;

    @Autowired
    private TenantResourceTrendService resourceTrendService;

    @Autowired
    private SqlStatProperties properties;

    public CpuIncrementAdvisor() {
        super(AdviceType.CPU_INCREMENT);
    }

    @Override
    public List<SqlAdvice> advise(SqlStatDataContext context, SqlInfo sqlInfo) {
        OffsetDateTime endTime = OffsetDateTime.now();
        OffsetDateTime startTime = endTime.minusMinutes(1);
        log.debug("Context:{}, SqlInfo:{}", context, sqlInfo.sqlId);
        // Averages every sample returned for the window; with no samples the OptionalDouble is
        // empty and no advice is given. For example, samples 0.5, 0.7 and 0.9 average to 0.7,
        // which exceeds the limit.
        OptionalDouble cpuPercent = resourceTrendService.getTenantCpuUsageMetricValues(
                context.obClusterId,
                context.clusterName,
                context.obTenantId,
                        startTime,
                        endTime).stream()
                .mapToDouble(Double::doubleValue)
                .average();
        log.info("Cpu percent:{}, startTime:{}, endTime:{}", cpuPercent, startTime, endTime);
        boolean needCpuIncrement = false;
        if (cpuPercent.isPresent() && cpuPercent.getAsDouble()
                > CPU_LIMIT) {
            needCpuIncrement = true;
        }
        return needCpuIncrement ? Collections.singletonList(new CpuIncrementAdvice(cpuPercent.getAsDouble()))
                : Collections.emptyList();
    }

    @Override
    public boolean needTuning(SqlAuditStatSummary statSummary, SqlInfo sqlInfo) {
        // statSummary is ignored; only the SQL type decides.
        return SUPPORT_SQL_TYPE_SET.contains(sqlInfo.getSqlType());
    }
}
