package com.veldevel.ocp.perf.sql.tuning.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Advice to give the tenant more CPU; cpuUsage is the average usage seen, as a fraction.
 */
@Data
@AllArgsConstructor
public class CpuIncrementAdvice implements SqlAdvice {
    /**
     * A fraction, so 0.85 means 85 percent.
     */
    private double cpuUsage;
}
