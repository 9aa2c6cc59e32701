/*
 * Builds a daily partition rollover policy for one table from its name, partition column,
 * retention, the number of days to prepare ahead and whether expired partitions are dropped.
 */
package com.veldevel.ocp.perf.sql.util;

import com.veldevel.ocp.service.partition.policy.NaturalTimePartitionRolloverPolicy;

import java.time.Duration;

public class PartitioningDaemonUtils {

    /**
     * aheadDays counts days past today, so a value of 2 prepares today and the next two days,
     * which is three partitions.
     */
    public static NaturalTimePartitionRolloverPolicy build(String table, String column, Duration retention,
            int aheadDays, boolean dropExpired) {
        return NaturalTimePartitionRolloverPolicy.builder()
                .tableName(table)
                .partitionColumn(column)
                .retention(retention)
                .preparePartitionAheadDays(aheadDays)
                .dropExpired(dropExpired)
                .build();
    }
}
