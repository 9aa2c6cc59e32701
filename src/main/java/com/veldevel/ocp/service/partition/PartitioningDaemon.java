/*
 * run walks the policy beans in order and calls rollover for each one, logging a failure and
 * moving on to the next. rollover reads the table's partitions from information_schema in the
 * current database and splits them into the MAXVALUE catch-all and the bounded ones. It then asks
 * the policy which days to add and which to drop, and issues at most two ALTER TABLE statements.
 */
package com.veldevel.ocp.service.partition;

import static com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactoryImpl.quote;

import com.veldevel.ocp.service.partition.policy.NaturalTimePartitionRolloverPolicy;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import lombok.extern.slf4j.Slf4j;

/**
 * Applies every {@link NaturalTimePartitionRolloverPolicy} bean at start and then at a fixed delay:
 * splits the table's catch-all MAXVALUE partition to add the coming days, and drops the expired days.
 */
@Slf4j
@Component
public class PartitioningDaemon {

    /**
     * information_schema reports the catch-all partition's description as this literal.
     */
    private static final String MAXVALUE = "MAXVALUE";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * ObjectProvider yields the policy beans when asked, and orderedStream sorts them by their
     * order metadata. With no policy beans, run does nothing.
     */
    @Autowired
    private ObjectProvider<NaturalTimePartitionRolloverPolicy> policies;

    /**
     * The delay comes from configuration and is counted from the end of one run to the start of
     * the next.
     */
    @Scheduled(fixedDelayString = "${ocp.partitioning-daemon.fixed-delay}")
    public void run() {
        policies.orderedStream().forEach(policy -> {
            // Catching errors per policy keeps one table's failure from stopping the rest. Errors
            // that are not RuntimeExceptions still propagate.
            try {
                rollover(policy, Instant.now());
            } catch (RuntimeException e) {
                log.warn("Partition rollover of {} failed", policy.getTableName(), e);
            }
        });
    }

    /**
     * The time is passed in rather than read here, so a caller can run a rollover for any instant.
     */
    public void rollover(NaturalTimePartitionRolloverPolicy policy, Instant now) {
        // The name is quoted for the DDL but passed raw as a bind value to the catalog query.
        String table = quote(policy.getTableName());
        Map<String, String> partitions = new LinkedHashMap<>();
        // TABLE_SCHEMA = DATABASE() limits the lookup to the connection's current database.
        // Ordering by position keeps the map in partition order.
        jdbcTemplate.query("SELECT PARTITION_NAME, PARTITION_DESCRIPTION FROM information_schema.PARTITIONS"
                + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? ORDER BY PARTITION_ORDINAL_POSITION",
                rs -> {
                    partitions.put(rs.getString(1), rs.getString(2));
                }, policy.getTableName());
        // This picks the first partition whose description is MAXVALUE, or null when the table has
        // none; with no catch-all, no days are added.
        String catchAll = partitions.entrySet().stream().filter(e -> MAXVALUE.equals(e.getValue()))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        // Every other description must parse as a long, the microsecond VALUES LESS THAN bound, or
        // Long.parseLong throws.
        Map<String, Long> bounded = partitions.entrySet().stream().filter(e -> !MAXVALUE.equals(e.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, e -> Long.parseLong(e.getValue())));

        Map<String, Long> toAdd = policy.partitionsToAdd(bounded, now);
        // Adding needs a catch-all to split. The new days go in before it, in the ascending order
        // that range partitions require, and the catch-all is rebuilt last under its own name.
        // With catch-all pmax and two days, this gives REORGANIZE PARTITION `pmax` INTO (PARTITION
        // `pA` VALUES LESS THAN (a), PARTITION `pB` VALUES LESS THAN (b), PARTITION `pmax` VALUES
        // LESS THAN MAXVALUE).
        if (catchAll != null && !toAdd.isEmpty()) {
            String days = toAdd.entrySet().stream()
                    .map(e -> "PARTITION " + quote(e.getKey()) + " VALUES LESS THAN (" + e.getValue() + ")")
                    .collect(Collectors.joining(", "));
            jdbcTemplate.execute("ALTER TABLE " + table + " REORGANIZE PARTITION " + quote(catchAll) + " INTO ("
                    + days + ", PARTITION " + quote(catchAll) + " VALUES LESS THAN MAXVALUE)");
            log.info("Added partitions {} to {}", toAdd.keySet(), policy.getTableName());
        }
        // Drops are decided on the bounded partitions read before the reorganize, so days added
        // just above are not considered. The catch-all is never in that map, so it is never
        // dropped.
        List<String> toDrop = policy.partitionsToDrop(bounded, now);
        if (!toDrop.isEmpty()) {
            // All expired partitions go into a single DROP PARTITION statement, which also deletes
            // their rows.
            jdbcTemplate.execute("ALTER TABLE " + table + " DROP PARTITION "
                    + toDrop.stream().map(name -> quote(name)).collect(Collectors.joining(", ")));
            log.info("Dropped expired partitions {} of {}", toDrop, policy.getTableName());
        }
    }
}
