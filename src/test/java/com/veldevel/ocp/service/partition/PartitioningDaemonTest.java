/*
 * Tests the rollover policy built by PartitioningDaemonUtils.build and PartitioningDaemon against
 * the configured database, not an embedded one. Bounds are microseconds since the epoch in UTC,
 * and a day partition named p plus yyyyMMdd ends at the next UTC midnight. The first test calls
 * the policy alone for partitions to add from now through a look-ahead count and expired ones to
 * drop. The second builds a range-partitioned table, runs the daemon's rollover and reads the
 * partitions and rows back.
 */
package com.veldevel.ocp.service.partition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.perf.sql.util.PartitioningDaemonUtils;
import com.veldevel.ocp.service.partition.policy.NaturalTimePartitionRolloverPolicy;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.jdbc.JdbcTest;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@JdbcTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Transactional(propagation = Propagation.NOT_SUPPORTED)
@Import(PartitioningDaemon.class)
class PartitioningDaemonTest {

    @Autowired
    private PartitioningDaemon daemon;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private static long micros(Instant instant) {
        return ChronoUnit.MICROS.between(Instant.EPOCH, instant);
    }

    /**
     * For example 2026-01-30 gives the micros of 2026-01-31T00:00Z.
     */
    private static long dayEnd(String date) {
        return micros(LocalDate.parse(date).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC));
    }

    @Test
    void policyAddsComingDaysAcrossMonthsAndDropsExpired() {
        Instant now = Instant.parse("2026-01-30T10:00:00Z");
        NaturalTimePartitionRolloverPolicy policy = PartitioningDaemonUtils.build("t", "c", Duration.ofDays(30), 3,
                true);
        // Look-ahead 3 from 2026-01-30 adds that day and the next three, crossing into February.
        assertEquals(Map.of("p20260130", dayEnd("2026-01-30"), "p20260131", dayEnd("2026-01-31"),
                "p20260201", dayEnd("2026-02-01"), "p20260202", dayEnd("2026-02-02")),
                policy.partitionsToAdd(Map.of("p20260129", dayEnd("2026-01-29")), now));
        // Days up to an existing bound are not added again, leaving only p20260202.
        assertEquals(List.of("p20260202"), List.copyOf(
                policy.partitionsToAdd(Map.of("p20260201", dayEnd("2026-02-01")), now).keySet()));

        long expiredBound = micros(now.minus(Duration.ofDays(30)));
        Map<String, Long> existing = Map.of("old", expiredBound, "kept", expiredBound + 1);
        // With 30-day retention a bound equal to now minus 30 days expires, while one microsecond
        // later is kept.
        assertEquals(List.of("old"), policy.partitionsToDrop(existing, now));
        policy.setDropExpired(false);
        assertEquals(List.of(), policy.partitionsToDrop(existing, now));
    }

    @Test
    void runSplitsTheCatchAllAndDropsExpiredDays() {
        Instant now = Instant.now();
        long today = micros(now.truncatedTo(ChronoUnit.DAYS));
        long day = micros(Instant.EPOCH.plus(Duration.ofDays(1)));
        jdbcTemplate.execute("DROP TABLE IF EXISTS rollover_test");
        // p_old ends 40 days ago, past retention; p_kept ends at today's midnight; pmax catches
        // all later values.
        jdbcTemplate.execute("CREATE TABLE rollover_test (t BIGINT NOT NULL) PARTITION BY RANGE (t) ("
                + "PARTITION p_old VALUES LESS THAN (" + (today - 40 * day) + "), PARTITION p_kept VALUES LESS THAN ("
                + today + "), PARTITION pmax VALUES LESS THAN MAXVALUE)");
        // One row falls in p_old and one, from yesterday, in p_kept.
        jdbcTemplate.update("INSERT INTO rollover_test VALUES (?), (?)", today - 50 * day, today - day);

        daemon.rollover(PartitioningDaemonUtils.build("rollover_test", "t", Duration.ofDays(30), 2, true), now);

        List<String> expected = new ArrayList<>(List.of("p_kept"));
        // Look-ahead 2 gives three day partitions, today through today plus 2, split out ahead of
        // pmax.
        for (int i = 0; i <= 2; i++) {
            expected.add(DateTimeFormatter.ofPattern("'p'yyyyMMdd")
                    .format(LocalDate.ofInstant(now, ZoneOffset.UTC).plusDays(i)));
        }
        expected.add("pmax");
        assertEquals(expected, jdbcTemplate.queryForList("SELECT PARTITION_NAME FROM information_schema.PARTITIONS"
                + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'rollover_test'"
                + " ORDER BY PARTITION_ORDINAL_POSITION", String.class));
        // The row in p_old was removed with its partition.
        assertEquals(List.of(today - day), jdbcTemplate.queryForList("SELECT t FROM rollover_test", Long.class));
        jdbcTemplate.execute("DROP TABLE rollover_test");
    }
}
