package com.veldevel.ocp.perf.sql.tuning.model;

import com.veldevel.ocp.perf.sql.model.PlanStatDetail;

import lombok.Data;

/**
 * Advice to bind the statement to bestPlan instead of curPlan.
 */
@Data
public class PlanBindingAdvice implements SqlAdvice {
    /**
     * Because it is final, the constructor Lombok generates takes bestPlan only; curPlan is set
     * afterwards.
     */
    private final PlanStatDetail bestPlan;
    private PlanStatDetail curPlan;
}
