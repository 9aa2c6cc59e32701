package com.veldevel.ocp.perf.sql.tuning.model;

/**
 * Marker of the advice an advisor returns.
 */
public interface SqlAdvice {
}
