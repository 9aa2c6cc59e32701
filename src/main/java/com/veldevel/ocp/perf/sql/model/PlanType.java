/*
 * Lists the three kinds of plan: local, remote and distributed.
 */
package com.veldevel.ocp.perf.sql.model;

public enum PlanType {
    LOCAL,
    REMOTE,
    DISTRIBUTED
}
