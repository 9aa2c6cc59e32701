package com.veldevel.ocp.perf.sql;

import java.time.Duration;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@RefreshScope
@Component
@Getter
@Setter
public class SqlStatProperties {

    /**
     * SIMPLE style takes forms like 30m, 12h or 1d, not ISO-8601 such as PT12H.
     */
    @Value("#{T(org.springframework.boot.convert.DurationStyle).SIMPLE.parse(\"${ocp.perf.sql.top-plan-max-query-range-of-advisor:1d}\")}")
    private Duration topPlanMaxQueryRangeOfAdvisor = Duration.ofDays(1);

    /**
     * A candidate plan must cost under this share of the latest plan's CPU time.
     */
    @Value("${ocp.perf.sql.cpu-time-ratio-of-plan-comparison:0.5}")
    private Double cpuTimeRatioOfPlanComparison;

    /**
     * JSON object of average CPU time (ms) threshold to multiplier.
     */
    @Value("${ocp.perf.sql.cpu-time-multiply-of-plan-comparison:{}}")
    private String cpuTimeMultiplyOfPlanComparison;

    /**
     * Both advisor thresholds are in milliseconds.
     */
    @Value("${ocp.perf.sql.cpu-time-ms-threshold-for-index-advisor:100}")
    private Double cpuTimeMsThresholdForIndexAdvisor;

    @Value("${ocp.perf.sql.elapsed-time-ms-threshold-for-index-advisor:1000}")
    private Double elapsedTimeMsThresholdForIndexAdvisor;
}
