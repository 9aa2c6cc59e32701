/*
 * Names the three kinds of advice: CPU increment, plan binding and index creation.
 */
package com.veldevel.ocp.perf.sql.tuning.enums;

public enum AdviceType {
    CPU_INCREMENT,
    PLAN_BINDING,
    INDEX_CREATION
}
