/*
 * Lifecycle states of a diagnosis task run.
 */
package com.veldevel.ocp.perf.sql.diag.enums;

public enum ObPerfTaskStatus {
    CREATED,
    RUNNING,
    SUCCESS,
    FAILED
}
