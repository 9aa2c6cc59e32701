/*
 * Tests the diagnosis settings service and properties against the meta tables on the configured
 * database rather than an embedded one, importing only the property services involved. Each test
 * inserts its cluster and tenant rows directly and writes property_value rows, then reads them
 * back through the service. The tests cover listing with stored, running and masked values,
 * updating a tenant value, and resolving the database white list across the global, cluster and
 * tenant levels. The tenant white list comes from this test's own properties.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.core.property.HierarchyPropertyThreeLevelService;
import com.veldevel.ocp.core.property.PropertyMeta;
import com.veldevel.ocp.core.property.internal.HierarchyPropertyHelperServiceImpl;
import com.veldevel.ocp.core.property.internal.HierarchyPropertyThreeLevelServiceImpl;
import com.veldevel.ocp.core.property.internal.PropertyServiceImpl;
import com.veldevel.ocp.perf.sql.diag.SqlDiagnoseConfigService;
import com.veldevel.ocp.perf.sql.diag.internal.config.SqlDiagnoseProperties;
import com.veldevel.ocp.perf.sql.internal.SqlStatContextServiceImpl;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.mybatis.spring.boot.test.autoconfigure.MybatisTest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.cloud.autoconfigure.RefreshAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The settings on the meta tables; each test's tenant is new, so cached running values never meet.
 * Rows are written between reads in one transaction, so MyBatis keeps no session cache here.
 */
@MybatisTest(properties = {"ocp.perf.sql-diag.tenant-white-list=t1, t2",
        "mybatis.configuration.local-cache-scope=statement"})
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@ImportAutoConfiguration(RefreshAutoConfiguration.class)
@Import({SqlDiagnoseConfigServiceImpl.class, PropertyServiceImpl.class, HierarchyPropertyThreeLevelServiceImpl.class,
        HierarchyPropertyHelperServiceImpl.class, SqlStatContextServiceImpl.class, SqlDiagnoseProperties.class})
class SqlDiagnoseConfigServiceTest {

    // This is the one setting whose stored values the tests write and read.
    private static final String WHITE_LIST = "ocp.perf.sql-diag.database-white-list";

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private SqlDiagnoseConfigService configService;

    @Autowired
    private HierarchyPropertyThreeLevelService hierarchyService;

    @Autowired
    private SqlDiagnoseProperties properties;

    // tenantId() sets this field, and whiteList and the store calls use it, so a test must call
    // tenantId() first.
    private long clusterId;

    // Inserts cluster 9, named c9, and its tenant 1001, and returns the tenant's meta-table id,
    // which differs from its ob_tenant_id of 1001.
    private long tenantId() {
        jdbc.update("INSERT INTO ob_cluster (ob_cluster_id, cluster_name) VALUES (9, 'c9')");
        clusterId = jdbc.queryForObject("SELECT id FROM ob_cluster WHERE ob_cluster_id = 9", Long.class);
        jdbc.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id) VALUES (?, 1001)", clusterId);
        return jdbc.queryForObject("SELECT id FROM ob_tenant WHERE cluster_id = ?", Long.class, clusterId);
    }

    // Writes the white list directly at one level. Both ids null is the global value, only a
    // cluster id is the cluster value, and both ids set is the tenant value. The fixed update_time
    // is checked on read.
    private void store(Long clusterId, Long tenantId, String value) {
        jdbc.update("INSERT INTO property_value (cluster_id, tenant_id, `key`, value, update_time)"
                + " VALUES (?, ?, ?, ?, '2026-01-02 03:04:05')", clusterId, tenantId, WHITE_LIST, value);
    }

    // Filters the settings by the text white-list and requires exactly one match, the database
    // white list.
    private PropertyMeta whiteList(long tenantId) {
        List<PropertyMeta> metas = configService.getSqlDiagnoseConfigs(clusterId, tenantId, "white-list").getContent();
        assertEquals(1, metas.size());
        return metas.get(0);
    }

    @Test
    void listsTheSettingsWithStoredRunningAndMaskedValues() {
        long tenantId = tenantId();
        List<PropertyMeta> all = configService.getSqlDiagnoseConfigs(clusterId, tenantId, null).getContent();
        // Thirteen settings are listed in a fixed order, with the database white list last.
        assertEquals(13, all.size());
        assertEquals("ocp.perf.sql-diag.index-diagnoser-config", all.get(0).getKey());
        assertEquals("ocp.perf.sql.diag-plan-change-config", all.get(2).getKey());
        assertEquals(WHITE_LIST, all.get(12).getKey());
        // With no stored row, the value reads as empty and there is no running value.
        assertEquals("", all.get(12).getValue());
        assertNull(all.get(12).getRunningValue());

        // A stored tenant value shows at once as the value, together with its update time.
        store(clusterId, tenantId, "db1");
        PropertyMeta meta = whiteList(tenantId);
        assertEquals("db1", meta.getValue());
        // The test expects the stored timestamp text to read back as that same instant in UTC.
        assertEquals(OffsetDateTime.parse("2026-01-02T03:04:05Z").toInstant(), meta.getUpdateTime().toInstant());
        assertNull(meta.getRunningValue());
        // The running value is cached, so the stored db1 appears as the running value only after
        // that key's cache is invalidated.
        hierarchyService.invalidateCache(clusterId, tenantId, WHITE_LIST);
        assertEquals("db1", whiteList(tenantId).getRunningValue());

        // Once the meta row is marked masked, both the value and the running value read as six
        // asterisks.
        jdbc.update("UPDATE property_meta SET masked = 1 WHERE `key` = ?", WHITE_LIST);
        meta = whiteList(tenantId);
        assertEquals("******", meta.getValue());
        assertEquals("******", meta.getRunningValue());
    }

    @Test
    void updatesTheTenantValueAndRejectsAnUnknownId() {
        long tenantId = tenantId();
        Long id = whiteList(tenantId).getId();
        // An update through the service returns the new value and changes the running value at
        // once, with no cache invalidation.
        assertEquals("db2", configService.updateSqlDiagnoseConfigs(clusterId, tenantId, id, "db2").getValue());
        assertEquals("db2", whiteList(tenantId).getRunningValue());
        // A second update overwrites the first at the same tenant level.
        configService.updateSqlDiagnoseConfigs(clusterId, tenantId, id, "db3");
        PropertyMeta meta = whiteList(tenantId);
        assertEquals("db3", meta.getValue());
        assertEquals("db3", meta.getRunningValue());
        // An id of -1 matches no setting and is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> configService.updateSqlDiagnoseConfigs(clusterId, tenantId, -1L, "db4"));
    }

    @Test
    void resolvesTheWhiteLists() {
        store(null, null, "db1, ,Db2,");
        // Blank items are dropped and each name is trimmed, then kept both as written and
        // upper-cased, so 'db1, ,Db2,' gives db1, DB1, Db2 and DB2. This global read needs no
        // cluster or tenant rows.
        assertEquals(Set.of("db1", "DB1", "Db2", "DB2"), properties.getWhiteListOfDatabase());
        long tenantId = tenantId();
        // Cluster c9 and tenant 1001 have no value of their own, so the global list applies.
        assertEquals(Set.of("db1", "DB1", "Db2", "DB2"), properties.getWhiteListOfDatabase(9L, "c9", 1001L));
        store(clusterId, null, "cdb");
        // A cluster-level value replaces the global one for that cluster's tenant.
        assertEquals(Set.of("cdb", "CDB"), properties.getWhiteListOfDatabase(9L, "c9", 1001L));
        store(clusterId, tenantId, "tdb");
        // A tenant-level value in turn replaces the cluster one.
        assertEquals(Set.of("tdb", "TDB"), properties.getWhiteListOfDatabase(9L, "c9", 1001L));
        // The test expects tenant 1002, which has no rows, to get the global list rather than
        // cluster c9's cdb.
        assertEquals(Set.of("db1", "DB1", "Db2", "DB2"), properties.getWhiteListOfDatabase(9L, "c9", 1002L));
        // The tenant list from the test properties is split on commas with no trimming or
        // upper-casing, so ' t2' keeps its leading space.
        assertEquals(Set.of("t1", " t2"), properties.getWhiteListOfTenant());
    }
}
