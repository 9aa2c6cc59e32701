/*
 * Lombok base bean holding a plan's execution and timeout counts, both primitive and 0 by default.
 */
package com.veldevel.ocp.perf.sql.model;

import lombok.Data;

@Data
public class PlanStatBase {
    private long executions;
    private long timeoutCount;
}
