package com.veldevel.ocp.service.partition.policy;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * Daily time partitions of a table: made ahead of time, and dropped past the retention when
 * dropExpired is set. A day is a natural day in UTC; its partition is named p + its date and holds
 * times, in epoch microseconds, below the start of the next day.
 */
@Data
@Builder
public class NaturalTimePartitionRolloverPolicy {
    /**
     * The name is built from the day's UTC date.
     */
    private static final DateTimeFormatter PARTITION_NAME = DateTimeFormatter.ofPattern("'p'yyyyMMdd");

    private String tableName;
    private String partitionColumn;
    private Duration retention;
    private int preparePartitionAheadDays;
    private boolean dropExpired;

    /**
     * The days from today through today plus the days ahead that lie above the existing partitions.
     *
     * @param existing the bounded partitions' names and upper bounds
     * @return the partitions to add, by name, with their upper bounds in ascending order
     */
    public Map<String, Long> partitionsToAdd(Map<String, Long> existing, Instant now) {
        // With no bounded partitions, every day from today through the ahead days is added.
        long highest = existing.values().stream().mapToLong(Long::longValue).max().orElse(Long.MIN_VALUE);
        LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
        Map<String, Long> toAdd = new LinkedHashMap<>();
        for (int i = 0; i <= preparePartitionAheadDays; i++) {
            LocalDate day = today.plusDays(i);
            // The exclusive bound is the next midnight UTC in microseconds; consecutive days
            // differ by 86,400,000,000.
            long upperBound = toMicros(day.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC));
            // Days whose bound is at or below the highest existing bound are skipped, so gaps
            // below it are never filled.
            if (upperBound > highest) {
                toAdd.put(PARTITION_NAME.format(day), upperBound);
            }
        }
        return toAdd;
    }

    /**
     * The existing partitions whose upper bound is at or before now less the retention, none
     * unless dropExpired is set.
     */
    public List<String> partitionsToDrop(Map<String, Long> existing, Instant now) {
        if (!dropExpired) {
            return List.of();
        }
        // With a retention of 30 days, a partition stays until 30 days after its upper bound has
        // passed.
        long expiredBound = toMicros(now.minus(retention));
        // The comparison is inclusive, so a bound exactly at the cutoff is dropped.
        return existing.entrySet().stream().filter(e -> e.getValue() <= expiredBound).map(Map.Entry::getKey)
                .toList();
    }

    private static long toMicros(Instant instant) {
        // Epoch microseconds fit in a long for about 292,000 years either way.
        return ChronoUnit.MICROS.between(Instant.EPOCH, instant);
    }
}
