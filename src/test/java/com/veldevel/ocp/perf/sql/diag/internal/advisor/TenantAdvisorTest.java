/*
 * Runs the CPU increment, plan binding and index creation advisors, plus the create-table DDL
 * read, against the local database. That database stands in for tenant 1 of cluster 1 in MySQL
 * mode. Inputs are written straight into ob_tenant_cpu_usage, ob_hist_plan_stat and a generated
 * table t_idx, with every time placed relative to now. One test edits the shared SqlStatProperties
 * bean and puts its values back in a finally block.
 */
package com.veldevel.ocp.perf.sql.diag.internal.advisor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.resource.internal.TenantResourceTrendServiceImpl;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.diag.access.ObTableSchemaAccess;
import com.veldevel.ocp.perf.sql.diag.internal.access.ObTableSchemaDbAccessImpl;
import com.veldevel.ocp.perf.sql.diag.param.QueryTableSchemaParam;
import com.veldevel.ocp.perf.sql.internal.PlanRawStatServiceImpl;
import com.veldevel.ocp.perf.sql.internal.SqlStatContextServiceImpl;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.tuning.model.CpuIncrementAdvice;
import com.veldevel.ocp.perf.sql.tuning.model.IndexCreationAdvice;
import com.veldevel.ocp.perf.sql.tuning.model.PlanBindingAdvice;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactoryImpl;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mybatis.spring.boot.test.autoconfigure.MybatisTest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.cloud.autoconfigure.RefreshAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The three advisors on the local MariaDB as the tenant; DDL commits, so each table is created
 * before its rows, which roll back.
 */
@MybatisTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@ImportAutoConfiguration(RefreshAutoConfiguration.class)
@Import({ObAccessorFactoryImpl.class, ObTableSchemaDbAccessImpl.class, SqlStatContextServiceImpl.class,
        PlanRawStatServiceImpl.class, TenantResourceTrendServiceImpl.class, SqlStatProperties.class,
        CpuIncrementAdvisor.class, PlanBindingAdvisor.class, IndexCreationAdvisor.class})
class TenantAdvisorTest {

    // One minute in the microsecond unit that TimeUtils.toUs gives for now.
    private static final long MINUTE = 60_000_000L;

    // Captured when the test instance is built; JUnit Jupiter builds one per test method by
    // default, so each test has its own now.
    private final long now = TimeUtils.toUs(OffsetDateTime.now());

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private ObTableSchemaAccess tableSchemaAccess;

    @Autowired
    private CpuIncrementAdvisor cpuAdvisor;

    @Autowired
    private PlanBindingAdvisor planAdvisor;

    @Autowired
    private IndexCreationAdvisor indexAdvisor;

    @Autowired
    private SqlStatProperties properties;

    // Only the ob tenant id varies between calls, and it picks which tenant's rows in
    // ob_tenant_cpu_usage are read.
    private static SqlStatDataContext context(long obTenantId) {
        SqlStatDataContext context = new SqlStatDataContext();
        context.obClusterId = 1L;
        context.clusterName = "c1";
        context.obTenantId = obTenantId;
        context.clusterId = 1L;
        context.tenantId = 1L;
        context.mode = TenantMode.MYSQL;
        return context;
    }

    @Test
    void createTableDdl() {
        jdbc.execute("CREATE OR REPLACE TABLE t_ddl (id BIGINT PRIMARY KEY, name VARCHAR(8))");
        QueryTableSchemaParam param = new QueryTableSchemaParam();
        param.tenantId = 1L;
        // sql_diagnosis is the same database that indexAdvice names; the DDL text doubles as the
        // assertion message so a mismatch shows it.
        param.databaseName = "sql_diagnosis";
        param.tableName = "t_ddl";
        String ddl = tableSchemaAccess.queryCreateTableDDL(param);
        assertTrue(ddl.startsWith("CREATE TABLE `t_ddl`") && ddl.contains("`name` varchar(8)"), ddl);
    }

    @Test
    void cpuAdviceOnlyAboveSixtyPercentOverTheLastMinute() {
        // Columns are cluster id, cluster name, tenant, time and usage. For 1001 the row two
        // minutes old falls outside the last minute, leaving (0.5 + 0.9) / 2 = 0.7, above 0.6. The
        // lone 0.6 of 1002 is not above it, so 1002 gets no advice.
        String insert = "INSERT INTO ob_tenant_cpu_usage VALUES (1, 'c1', ?, ?, ?)";
        jdbc.update(insert, 1001L, now - 2 * MINUTE, 1.0);
        jdbc.update(insert, 1001L, now - MINUTE / 2, 0.5);
        jdbc.update(insert, 1001L, now - MINUTE / 3, 0.9);
        jdbc.update(insert, 1002L, now - MINUTE / 2, 0.6);
        assertEquals(List.of(new CpuIncrementAdvice(0.7)), cpuAdvisor.advise(context(1001L), new SqlInfo()));
        assertEquals(List.of(), cpuAdvisor.advise(context(1002L), new SqlInfo()));
    }

    // Each plan records 10 executions with cpu_time = 10 × avgCpuMs × 1000, so its mean per
    // execution is avgCpuMs milliseconds held in microseconds. first_load_time is loadedMinutesAgo
    // minutes back and collect_time one minute back.
    private void plan(String sqlId, String hash, long loadedMinutesAgo, long avgCpuMs, long timeouts, String explain) {
        jdbc.update("INSERT INTO ob_hist_plan_stat (cluster_id, tenant_id, db_name, ob_db_id, sql_id, plan_type,"
                + " plan_union_hash, first_load_time, executions, cpu_time, timeout_count, collect_time, plan_explain)"
                + " VALUES (1, 1, 'shop', 500001, ?, 'LOCAL', ?, ?, 10, ?, ?, ?, ?)", sqlId, hash,
                now - loadedMinutesAgo * MINUTE, 10 * avgCpuMs * 1000, timeouts, now - MINUTE, explain);
    }

    private static SqlInfo planSql(String sqlId) {
        SqlInfo sqlInfo = new SqlInfo();
        sqlInfo.sqlId = sqlId;
        sqlInfo.dbName = "shop";
        sqlInfo.dbId = 500001L;
        return sqlInfo;
    }

    // Renders each advice as the best plan hash, then <, then the current plan hash.
    private List<String> advisedPlans(String sqlId) {
        return planAdvisor.advise(context(1L), planSql(sqlId)).stream().map(a -> (PlanBindingAdvice) a)
                .map(a -> a.getBestPlan().planUnionHash + "<" + a.getCurPlan().planUnionHash).toList();
    }

    @Test
    void planBindingFromRawPlans() {
        // B was loaded most recently, so it is the current plan; A averages 10 ms against B's 50
        // ms and is advised in its place.
        plan("s1", "A", 120, 10, 0, null);
        plan("s1", "B", 60, 50, 0, null);
        assertEquals(List.of("A<B"), advisedPlans("s1"));
    }

    @Test
    void planBindingFromPlanGroupsWithExplains() {
        // The explain JSON is read into planExplain, giving A the index IDX_A and B only the
        // table.
        plan("s2", "A", 120, 10, 0, "{\"tableName\":\"T\",\"indexName\":\"IDX_A\"}");
        plan("s2", "B", 60, 50, 0, "{\"tableName\":\"T\"}");
        // A one-hour window holding both plans' collect time.
        Interval interval = new Interval();
        interval.start = OffsetDateTime.now().minusHours(1);
        interval.end = OffsetDateTime.now();
        Tenant tenant = new Tenant();
        tenant.setId(1L);
        tenant.setClusterId(1L);
        List<SqlAdvice> advice = planAdvisor.advise(tenant, planSql("s2"), interval);
        PlanBindingAdvice binding = (PlanBindingAdvice) advice.get(0);
        assertEquals("IDX_A", binding.getBestPlan().planExplain.getIndexName());
        assertEquals("B", binding.getCurPlan().planUnionHash);
        assertEquals("T", binding.getCurPlan().planExplain.getTableName());

        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setId(1L);
        SqlAuditStatSummary stat = new SqlAuditStatSummary();
        stat.setTenantId(1L);
        stat.dbName = "shop";
        stat.obDbId = 500001L;
        stat.sqlId = "s2";
        // The overload taking a cluster and an audit summary for the same tenant, database and SQL
        // id must yield equal advice.
        assertEquals(advice, planAdvisor.advise(cluster, stat, interval));
    }

    @Test
    void timedOutLatestPlanIsBeatenByTheCheapestCandidateWithoutTimeouts() {
        // B, the latest plan, has a timeout. C is cheapest at 1 ms but has two timeouts, so A at 8
        // ms with none is advised over B, even though B averages 5 ms.
        plan("s3", "A", 180, 8, 0, null);
        plan("s3", "C", 120, 1, 2, null);
        plan("s3", "B", 60, 5, 1, null);
        assertEquals(List.of("A<B"), advisedPlans("s3"));
    }

    @Test
    void onePlanHashAloneGivesNoAdvice() {
        // Two rows of the same hash A leave nothing to compare.
        plan("s4", "A", 120, 10, 0, null);
        plan("s4", "A", 60, 50, 0, null);
        assertEquals(List.of(), advisedPlans("s4"));
    }

    @Test
    void ratioOfEightTenthsTakesTheMultiplierFromTheJsonTable() {
        plan("s5", "A", 120, 10, 0, null);
        plan("s5", "B", 60, 50, 0, null);
        // The properties bean is shared with other tests, so both values are saved here and
        // restored in finally.
        Double ratio = properties.getCpuTimeRatioOfPlanComparison();
        String table = properties.getCpuTimeMultiplyOfPlanComparison();
        try {
            properties.setCpuTimeRatioOfPlanComparison(0.8);
            properties.setCpuTimeMultiplyOfPlanComparison("{\"0\": 6, \"20\": 1}");
            // Key 0 is the entry applying to A's 10 ms, so the multiplier is 6. The results fit
            // advising only when 10 × multiplier stays below B's 50 ms, and 60 does not.
            assertEquals(List.of(), advisedPlans("s5"));
            // No threshold at or below 10 ms: the fallback 1.2 applies.
            properties.setCpuTimeMultiplyOfPlanComparison("{\"20\": 9}");
            // With the fallback, 10 × 1.2 = 12 is below 50, so A is advised over B.
            assertEquals(List.of("A<B"), advisedPlans("s5"));
        } finally {
            properties.setCpuTimeRatioOfPlanComparison(ratio);
            properties.setCpuTimeMultiplyOfPlanComparison(table);
        }
    }

    // Wraps one table of sql_diagnosis into the SQL info and returns each advice's column names in
    // key order.
    private List<List<String>> indexAdvice(String sql, long dbId, String table) {
        SqlInfo sqlInfo = new SqlInfo();
        sqlInfo.dbName = "sql_diagnosis";
        sqlInfo.dbId = dbId;
        sqlInfo.sqlText = sql;
        sqlInfo.setStatement(sql);
        sqlInfo.setTableList(List.of(new SqlStatUtils.PerfSqlStatTable(null, table)));
        return indexAdvisor.advise(context(1L), sqlInfo).stream()
                .map(a -> ((IndexCreationAdvice) a).getColumns().stream().map(IndexCreationAdvice.IndexColumn::getName)
                        .toList())
                .toList();
    }

    private void createIndexTable() {
        jdbc.execute("CREATE OR REPLACE TABLE t_idx (id BIGINT PRIMARY KEY, a INT, b INT, c VARCHAR(8))");
        // seq_1_to_100 yields 1 to 100, so a and b hold the same 100 values and c is always x.
        jdbc.update("INSERT INTO t_idx SELECT seq, seq, seq, 'x' FROM seq_1_to_100");
    }

    @Test
    void indexAdviceFromTheTenantTable() {
        createIndexTable();
        // b > 90 keeps a tenth of b's range and a > 10 nine tenths, so b leads the key.
        assertEquals(List.of(List.of("B", "A", "C")),
                indexAdvice("select c from t_idx where a > 10 and b > 90", 500001L, "t_idx"));
        // An equality on the primary key matches one row at most.
        assertEquals(List.of(), indexAdvice("SELECT c FROM t_idx WHERE id = 5", 500001L, "t_idx"));
    }

    @Test
    void indexAdviceSkippedForOrSystemDatabaseAndUnknownTable() {
        createIndexTable();
        // An OR condition gives no advice.
        assertEquals(List.of(), indexAdvice("SELECT c FROM t_idx WHERE a = 1 OR b = 2", 500001L, "t_idx"));
        // Database id 100, which the test name treats as a system database, gives none.
        assertEquals(List.of(), indexAdvice("SELECT c FROM t_idx WHERE a = 1", 100L, "t_idx"));
        // A table that does not exist gives none.
        assertEquals(List.of(), indexAdvice("SELECT c FROM t_none WHERE a = 1", 500001L, "t_none"));
        // The same query on the real table and database yields one advice, so the empty results
        // above come from the OR, the id and the table.
        assertEquals(1, indexAdvice("SELECT c FROM t_idx WHERE a = 1", 500001L, "t_idx").size());
    }

    @Test
    void indexNeedTuningByTypeAndThresholds() {
        SqlInfo select = new SqlInfo();
        select.setSqlType(SqlType.SELECT);
        SqlInfo insert = new SqlInfo();
        insert.setSqlType(SqlType.INSERT);
        SqlAuditStatSummary stat = new SqlAuditStatSummary();
        // A SELECT averaging 150 CPU needs tuning, while an INSERT with the same numbers does not.
        // At 50 CPU and 10 elapsed the SELECT is under both thresholds. Raising elapsed to 1500
        // alone triggers tuning again, so either threshold suffices.
        stat.setAvgCpuTime(150D);
        stat.setAvgElapsedTime(10D);
        assertTrue(indexAdvisor.needTuning(stat, select));
        assertFalse(indexAdvisor.needTuning(stat, insert));
        stat.setAvgCpuTime(50D);
        assertFalse(indexAdvisor.needTuning(stat, select));
        stat.setAvgElapsedTime(1500D);
        assertTrue(indexAdvisor.needTuning(stat, select));
    }
}
