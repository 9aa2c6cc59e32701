package com.veldevel.ocp.service.partition.policy;

import java.time.Duration;

import lombok.Builder;
import lombok.Data;

/**
 * Daily time partitions of a table: made ahead of time, and dropped past the retention when
 * dropExpired is set.
 */
@Data
@Builder
public class NaturalTimePartitionRolloverPolicy {
    private String tableName;
    private String partitionColumn;
    private Duration retention;
    private int preparePartitionAheadDays;
    private boolean dropExpired;
}
