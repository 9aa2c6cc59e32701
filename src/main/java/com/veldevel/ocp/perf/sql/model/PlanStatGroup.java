package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * The plans sharing one plan type and union hash, summed; avgCpuTime is in milliseconds.
 */
@Data
public class PlanStatGroup {
    private String planType;
    private String planUnionHash;
    /**
     * The earliest first load among the group's plans, in UTC.
     */
    private OffsetDateTime firstLoadTime;
    /**
     * Weighted by executions over the plans and rounded to two decimals.
     */
    private double avgCpuTime;
    private long timeoutCount;
    private List<PlanStatDetail> plans;
    private PlanExplain planExplain;
}
