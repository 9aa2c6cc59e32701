package com.veldevel.ocp.perf.sql.model;

import java.util.List;

import lombok.Data;

/**
 * A node of a plan tree, with the table and index it reads, if any.
 */
@Data
public class PlanExplain {
    private String tableName;
    private String indexName;
    /**
     * Null or empty for a leaf; SqlDiagnoseUtils treats both the same.
     */
    private List<PlanExplain> children;
}
