/*
 * Checks SqlDiagnosisAccess against the configured database. Before each test the table is emptied
 * and five diagnoses are saved. In cluster 11, tenant 1 has a (INDEX at HOUR, PLAN at HOUR + 5)
 * and b in crm at 2 × HOUR. Cluster 12's tenant 1 has c, and cluster 11's tenant 2 has d at 3 ×
 * HOUR. The tests read this back through listing, aggregation, trend, paging and per-tenant
 * counts.
 */
package com.veldevel.ocp.perf.sql.diag.internal.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.perf.sql.diag.access.SqlDiagnosisAccess;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.param.DiagnosisQueryParam;
import com.veldevel.ocp.perf.sql.entity.SeriesCount;
import com.veldevel.ocp.perf.sql.entity.TenantAnomalySqlStatEntity;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.boot.test.autoconfigure.MybatisTest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.context.annotation.Import;

@MybatisTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Import(SqlDiagnosisDbAccessImpl.class)
class SqlDiagnosisAccessTest {

    private static final long HOUR = 3_600_000_000L;

    @Autowired
    private SqlDiagnosisAccess access;

    @BeforeEach
    void seed() {
        access.removeAll();
        access.saveList(List.of(diagnosis(11L, 1L, "shop", "a", "INDEX", HOUR),
                diagnosis(11L, 1L, "shop", "a", "PLAN", HOUR + 5),
                diagnosis(11L, 1L, "crm", "b", "INDEX", 2 * HOUR),
                diagnosis(12L, 1L, "shop", "c", "INDEX", HOUR),
                diagnosis(11L, 2L, "shop", "d", "CPU", 3 * HOUR)));
    }

    @Test
    void diagnoses() {
        // These are the same key fields as the seeded b, so batchReplaceInto overwrites that row:
        // tenant 1 still has three rows and the first carries the new text.
        SqlDiagnosisEntity replaced = diagnosis(11L, 1L, "crm", "b", "INDEX", 2 * HOUR);
        replaced.setDiagnosis("create index on b");
        access.batchReplaceInto(List.of(replaced));

        DiagnosisQueryParam tenant = param(11L, 1L);
        List<SqlDiagnosisEntity> rows = access.listDiagnosis(tenant);
        assertEquals(3, rows.size());
        assertEquals("create index on b", rows.get(0).getDiagnosis());
        // Each database name comes back once, crm before shop.
        assertEquals(List.of("crm", "shop"), access.listDatabases(tenant));

        List<SqlDiagnosisEntity> perSql = access.listDiagnosisAggregation(tenant);
        // One row per SQL id; a merges its INDEX and PLAN diagnoses into a count of 2 and a
        // comma-joined type list.
        assertEquals(List.of("b", "a"), perSql.stream().map(SqlDiagnosisEntity::getSqlId).toList());
        assertEquals(2L, perSql.get(1).getCount());
        assertEquals("INDEX,PLAN", perSql.get(1).getDiagnosisType());

        // Cluster 11 only, across tenants: a's rows at HOUR and HOUR + 5 share the HOUR point, b
        // gives 2 × HOUR and tenant 2's d gives 3 × HOUR; cluster 12's c is not counted.
        List<SeriesCount> tendency = access.querySqlDiagnosisTendency(0L, 4 * HOUR, 11L, "c11");
        assertEquals(List.of(HOUR, 2 * HOUR, 3 * HOUR), tendency.stream().map(SeriesCount::getTimestamp).toList());
        assertEquals(List.of(2L, 1L, 1L), tendency.stream().map(SeriesCount::getCount).toList());

        access.removeAll();
        assertTrue(access.listDiagnosis(tenant).isEmpty());
    }

    @Test
    void foundRowsCountsTheWholeListAfterAPage() {
        // A null tenant widens the list to all four cluster 11 rows; limit 1 at offset 1 returns
        // the second, b.
        DiagnosisQueryParam page = param(11L, null);
        page.setLimit(1);
        page.setOffset(1);

        assertEquals(List.of("b"), access.listDiagnosis(page).stream().map(SqlDiagnosisEntity::getSqlId).toList());
        // Called right after the paged list, foundRowsOrElse reports all 4 matching rows, not the
        // 1 on the page.
        assertEquals(4L, access.foundRowsOrElse(0L));
    }

    @Test
    void countPerTenantOfOneClusterOrAll() {
        List<TenantAnomalySqlStatEntity> oneCluster = access.countGroupByTenant(0L, 4 * HOUR, 11L, "c11");
        // In cluster 11, tenant 1 has a, a and b (3) and tenant 2 has d (1).
        assertEquals(List.of(1L, 2L), oneCluster.stream().map(TenantAnomalySqlStatEntity::getObTenantId).toList());
        assertEquals(List.of(3L, 1L), oneCluster.stream().map(TenantAnomalySqlStatEntity::getCount).toList());

        List<TenantAnomalySqlStatEntity> all = access.countGroupByTenant(0L, 4 * HOUR);
        // Without a cluster, cluster 12's c adds to tenant 1, raising it to 4.
        assertEquals(List.of(4L, 1L), all.stream().map(TenantAnomalySqlStatEntity::getCount).toList());
    }

    /**
     * The cluster name is c plus the id, so cluster 11 becomes c11; the last execution is
     * 60,000,000 after the first.
     */
    private static SqlDiagnosisEntity diagnosis(Long clusterId, Long tenantId, String dbName, String sqlId,
            String type, Long firstExecuteTime) {
        SqlDiagnosisEntity entity = new SqlDiagnosisEntity();
        entity.setObClusterId(clusterId);
        entity.setClusterName("c" + clusterId);
        entity.setObTenantId(tenantId);
        entity.setDbName(dbName);
        entity.setSqlId(sqlId);
        entity.setDiagnosisType(type);
        entity.setDiagnosis(type + " advice");
        entity.setFirstExecuteTime(firstExecuteTime);
        entity.setLastExecuteTime(firstExecuteTime + 60_000_000L);
        return entity;
    }

    private static DiagnosisQueryParam param(Long clusterId, Long tenantId) {
        DiagnosisQueryParam param = new DiagnosisQueryParam();
        param.setObClusterId(clusterId);
        param.setClusterName("c" + clusterId);
        param.setObTenantId(tenantId);
        param.setStartTimeUs(0L);
        // The window 0 to 4 × HOUR covers every seeded time.
        param.setEndTimeUs(4 * HOUR);
        return param;
    }
}
