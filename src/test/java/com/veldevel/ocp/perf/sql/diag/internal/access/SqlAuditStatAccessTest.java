/*
 * Exercises the SQL audit stat and summary access layers against the configured database, since
 * replacing it with an embedded one is turned off. Rows enter ob_hist_sql_audit_stat through
 * batchInsert. moveRowsToV2 shifts them into ob_hist_sql_audit_stat_v2, so a test can place data
 * in either table or in both. Every row shares cluster 11, name c1 and database shop, so only
 * tenant, snapshot, SQL id and CPU time vary.
 */
package com.veldevel.ocp.perf.sql.diag.internal.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldevel.ocp.perf.sql.diag.access.SqlAuditStatAccess;
import com.veldevel.ocp.perf.sql.diag.access.SqlAuditStatSummaryAccess;
import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.diag.model.SqlAuditStatQueryForReport;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditSqlSummeryQueryParam;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditTenantSummaryQueryParam;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.param.SqlAuditStatQueryParam;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.boot.test.autoconfigure.MybatisTest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;

@MybatisTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Import({SqlAuditStatDbAccessImpl.class, SqlAuditStatSummaryDbAccessImpl.class})
class SqlAuditStatAccessTest {

    private static final int TIMEOUT_US = 30_000_000;

    @Autowired
    private SqlAuditStatAccess statAccess;

    @Autowired
    private SqlAuditStatSummaryAccess summaryAccess;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    // Both tables must start empty, or rows moved by an earlier test would leak into later ones;
    // the primary table is cleared through deleteAll and the v2 table with plain SQL.
    @BeforeEach
    void clean() {
        statAccess.deleteAll();
        jdbcTemplate.update("DELETE FROM ob_hist_sql_audit_stat_v2");
    }

    @Test
    void auditStats() {
        // Tenant 1 gets a (10) and b (20) in snapshot 1 and a (30) in snapshot 2; tenant 2 gets a
        // (5) in snapshot 1.
        statAccess.batchInsert(List.of(stat(1L, 1L, "a", 10L), stat(1L, 1L, "b", 20L), stat(2L, 1L, "a", 5L),
                stat(1L, 2L, "a", 30L)));

        SqlAuditStatQueryParam snapshot = snapshotParam(1L, 1L);
        assertEquals(List.of("a", "b"), sqlIds(statAccess.queryForSnapshot(snapshot)));
        // query folds the snapshot's rows into one entity: 10 + 20 = 30 for tenant 1, snapshot 1.
        assertEquals(30L, statAccess.query(snapshot).getTotalCpuTime());

        SqlAuditStatQueryForReport report = new SqlAuditStatQueryForReport();
        report.setObClusterId(11L);
        report.setClusterName("c1");
        report.setObTenantId(1L);
        report.setStartTimeUs(0L);
        // The window 0 to 20,000,000 covers both snapshots, so tenant 1's a sums 10 + 30 = 40 and
        // comes first, ahead of b with 20.
        report.setEndTimeUs(20_000_000L);
        List<SqlAuditStatEntity> perSql = statAccess.queryForReport(report);
        assertEquals(List.of("a", "b"), sqlIds(perSql));
        assertEquals(40L, perSql.get(0).getTotalCpuTime());

        SqlAuditTenantSummaryQueryParam tenants = new SqlAuditTenantSummaryQueryParam();
        tenants.setObClusterId(11L);
        tenants.setClusterName("c1");
        tenants.setStartTimeUs(0L);
        // Ending at 10,000,000 keeps only snapshot 1: tenant 1 totals 10 + 20 = 30 and tenant 2
        // totals 5, while the snapshot 2 row is left out.
        tenants.setEndTimeUs(10_000_000L);
        List<SqlAuditStatEntity> perTenant = statAccess.queryTenantSummary(tenants);
        assertEquals(List.of(30L, 5L), perTenant.stream().map(SqlAuditStatEntity::getTotalCpuTime).toList());

        // After replaceSnapshot the snapshot has no rows, and query then returns null rather than
        // a zero total; snapshot 2 of the same tenant keeps its single row.
        statAccess.replaceSnapshot(snapshot);
        assertNull(statAccess.query(snapshot));
        assertEquals(1, statAccess.queryForSnapshot(snapshotParam(1L, 2L)).size());
    }

    @Test
    void snapshotRowsOfBothTablesAreConcatenatedV1First() {
        // Row a is moved to v2 before b is inserted, yet b comes back first, so rows of the
        // primary table precede those of v2.
        statAccess.batchInsert(List.of(stat(1L, 1L, "a", 7L)));
        moveRowsToV2();
        statAccess.batchInsert(List.of(stat(1L, 1L, "b", 10L)));

        List<SqlAuditStatEntity> rows = statAccess.queryForSnapshot(snapshotParam(1L, 1L));
        assertEquals(List.of("b", "a"), sqlIds(rows));
    }

    @Test
    void summariesOfOneTableWhenTheOtherIsEmpty() {
        statAccess.batchInsert(List.of(stat(1L, 1L, "a", 10L), stat(1L, 2L, "a", 30L), stat(1L, 2L, "b", 20L)));

        // Tenant 1 has two distinct SQL ids, a total of 10 + 30 + 20 = 60, and an average of 60 /
        // 3 = 20 over three single-execution rows; tenant 2 has no rows, which yields null.
        SqlAuditStatSummaryEntity tenant = summaryAccess.queryByTenant(TIMEOUT_US, 0, 11L, "c1", 1L, 0L, 20_000_000L);
        assertEquals(2L, tenant.getSqlCount());
        assertEquals(60L, tenant.getTotalCpuTime());
        assertEquals(20D, tenant.getAvgCpuTime());
        assertNull(summaryAccess.queryByTenant(TIMEOUT_US, 0, 11L, "c1", 2L, 0L, 20_000_000L));

        SqlAuditStatSummaryEntity sql = summaryAccess.queryBySqlId(sqlParam("a"));
        assertEquals(40L, sql.getTotalCpuTime());
    }

    @Test
    void summariesOfBothTablesAreMergedWithDistinctSqlCount() {
        // v2 ends up with b (30) and c (40), the primary table with a (10) and b (20), so b occurs
        // in both.
        statAccess.batchInsert(List.of(stat(1L, 2L, "b", 30L), stat(1L, 2L, "c", 40L)));
        moveRowsToV2();
        statAccess.batchInsert(List.of(stat(1L, 1L, "a", 10L), stat(1L, 1L, "b", 20L)));

        SqlAuditStatSummaryEntity tenant = summaryAccess.queryByTenant(TIMEOUT_US, 0, 11L, "c1", 1L, 0L, 20_000_000L);
        // b is counted once across the tables, giving 3 ids; CPU totals 100 and averages 100 / 4 =
        // 25.
        assertEquals(3L, tenant.getSqlCount());
        assertEquals(100L, tenant.getTotalCpuTime());
        assertEquals(25D, tenant.getAvgCpuTime());

        SqlAuditStatSummaryEntity sql = summaryAccess.queryBySqlId(sqlParam("b"));
        // b's CPU time merges both tables: 20 + 30 = 50.
        assertEquals(50L, sql.getTotalCpuTime());
    }

    // The interval is derived from the snapshot id, so snapshot 2 spans 10,000,000 to 20,000,000;
    // elapsed time is twice the CPU time.
    private static SqlAuditStatEntity stat(Long tenantId, Long snapshotId, String sqlId, Long cpuTime) {
        SqlAuditStatEntity entity = new SqlAuditStatEntity();
        entity.setObClusterId(11L);
        entity.setClusterName("c1");
        entity.setObTenantId(tenantId);
        entity.setSnapshotId(snapshotId);
        entity.setBeginIntervalTime((snapshotId - 1) * 10_000_000L);
        entity.setEndIntervalTime(snapshotId * 10_000_000L);
        entity.setObDbId(201001L);
        entity.setDbName("shop");
        entity.setSqlId(sqlId);
        entity.setExecutions(1L);
        entity.setFailCount(0L);
        entity.setTotalCpuTime(cpuTime);
        entity.setTotalElapsedTime(cpuTime * 2);
        return entity;
    }

    private void moveRowsToV2() {
        // SELECT * copies columns by position, so both tables need the same column order;
        // deleteAll then leaves the rows only in v2.
        jdbcTemplate.update("INSERT INTO ob_hist_sql_audit_stat_v2 SELECT * FROM ob_hist_sql_audit_stat");
        statAccess.deleteAll();
    }

    private static SqlAuditStatQueryParam snapshotParam(Long tenantId, Long snapshotId) {
        SqlAuditStatQueryParam param = new SqlAuditStatQueryParam();
        param.setObClusterId(11L);
        param.setClusterName("c1");
        param.setObTenantId(tenantId);
        param.setSnapshotId(snapshotId);
        return param;
    }

    private static SqlAuditSqlSummeryQueryParam sqlParam(String sqlId) {
        SqlAuditSqlSummeryQueryParam param = new SqlAuditSqlSummeryQueryParam();
        param.setTimeout(TIMEOUT_US);
        param.setObClusterId(11L);
        param.setClusterName("c1");
        param.setObTenantId(1L);
        param.setSqlId(sqlId);
        param.setStartTimeUs(0L);
        param.setEndTimeUs(20_000_000L);
        return param;
    }

    private static List<String> sqlIds(List<SqlAuditStatEntity> rows) {
        return rows.stream().map(SqlAuditStatEntity::getSqlId).toList();
    }
}
