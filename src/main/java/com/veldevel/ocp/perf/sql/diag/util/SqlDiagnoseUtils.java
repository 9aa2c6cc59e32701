package com.veldevel.ocp.perf.sql.diag.util;

import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.perf.sql.model.PlanExplain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class SqlDiagnoseUtils {

    /**
     * The multiplier of the largest CPU-time threshold (ms) not above avgCpuTimeMs, or fallback
     * when there is none.
     */
    public static double getMulti(Double avgCpuTimeMs, Map<Long, Double> config, double fallback) {
        // The average is floored before the lookup. With thresholds {0: 1.0, 10: 1.5}, 12.9 ms
        // uses 10 and gives 1.5, and -1 ms gives the fallback. A null avgCpuTimeMs throws on
        // unboxing.
        Map.Entry<Long, Double> entry = new TreeMap<>(config).floorEntry((long) Math.floor(avgCpuTimeMs));
        return entry == null ? fallback : entry.getValue();
    }

    /**
     * The (table, index) pairs named by the explain tree, in depth-first order.
     */
    public static List<TableIndex> getIndexFromPlanExplain(PlanExplain explain) {
        List<TableIndex> result = new ArrayList<>();
        collectIndexes(explain, result);
        return result;
    }

    /**
     * The node must not be null; a null children list ends that branch.
     */
    private static void collectIndexes(PlanExplain node, List<TableIndex> result) {
        // Only nodes naming both a table and an index are collected, but the walk always continues
        // into the children.
        if (StringUtils.isNotBlank(node.getTableName()) && StringUtils.isNotBlank(node.getIndexName())) {
            result.add(TableIndex.builder().tableName(node.getTableName()).indexName(node.getIndexName()).build());
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> collectIndexes(child, result));
        }
    }
}
