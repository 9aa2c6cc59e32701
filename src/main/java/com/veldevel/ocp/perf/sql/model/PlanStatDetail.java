/*
 * Lombok bean of one plan's row: its type, union hash, first load time in microseconds and average
 * CPU time, plus the inherited counters. Equality also compares those inherited counters.
 */
package com.veldevel.ocp.perf.sql.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One plan's statistics; avgCpuTime is in milliseconds.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PlanStatDetail extends PlanStatBase {
    private String planType;
    public String planUnionHash;
    private long firstLoadTimeUs;
    private double avgCpuTime;
    public PlanExplain planExplain;
}
