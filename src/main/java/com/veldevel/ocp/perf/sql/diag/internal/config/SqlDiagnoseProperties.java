/*
 * Holds the SQL diagnosis settings bound from Spring properties, each falling back to the default
 * in its placeholder, and refreshable through @RefreshScope. The database whitelist is resolved in
 * layers. A tenant-level value comes from the hierarchical property service when the tenant can be
 * looked up through SqlStatContextService. Otherwise the global value from that service is used,
 * and otherwise the static databaseWhiteListConfig property. Whichever string wins is parsed by
 * one helper that splits on commas, trims, and keeps each name both as written and upper-cased.
 * The tenant whitelist is a separate, plain comma split of its own property.
 */
package com.veldevel.ocp.perf.sql.diag.internal.config;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.HierarchyPropertyThreeLevelService;
import com.veldevel.ocp.perf.sql.SqlStatContextService;

import jakarta.validation.constraints.Size;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@RefreshScope
@Component
@Getter
@Setter
public class SqlDiagnoseProperties {

    private static final String DATABASE_WHITE_LIST_KEY = "ocp.perf.sql-diag.database-white-list";

    @Autowired
    private HierarchyPropertyThreeLevelService hierarchyPropertyService;

    @Autowired
    private SqlStatContextService statContextService;

    /**
     * The placeholder yields text such as 1d or 30m, which DurationStyle.SIMPLE turns into a
     * Duration; the field initializer is replaced once injection runs.
     */
    @Value("#{T(org.springframework.boot.convert.DurationStyle).SIMPLE.parse(\"${ocp.perf.sql-diag.explain-cache-expiration:1d}\")}")
    private Duration explainCacheExpiration = Duration.ofDays(1);

    @Size(max = 10000)
    @Value("${ocp.perf.sql-diag.explain-cache-size:1000}")
    private Integer explainCacheSize;

    @Value("#{T(org.springframework.boot.convert.DurationStyle).SIMPLE.parse(\"${ocp.perf.sql-diag.sql-info-cache-expiration:5m}\")}")
    private Duration indexCacheExpiration = Duration.ofMinutes(5);

    @Size(max = 10000)
    @Value("${ocp.perf.sql-diag.resource-operator.cache-size:1000}")
    private Integer resourceOperatorCacheSize;

    @Value("#{T(org.springframework.boot.convert.DurationStyle).SIMPLE.parse(\"${ocp.perf.sql-diag.resource-operator.cache-expiration:1m}\")}")
    private Duration resourceOperatorCacheExpiration = Duration.ofMinutes(1);

    @Size(max = 10000)
    @Value("${ocp.perf.sql-diag.index-cache-size:1000}")
    private Integer indexCacheSize;

    @Value("#{T(org.springframework.boot.convert.DurationStyle).SIMPLE.parse(\"${ocp.perf.sql-diag.snapshot-id-cache-expiration:2h}\")}")
    private Duration snapshotIdCacheExpiration = Duration.ofMinutes(1);

    @Size(max = 10000)
    @Value("${ocp.perf.sql-diag.snapshot-id-cache-size:1000}")
    private Integer snapshotIdCacheSize;

    @Value("${ocp.perf.sql.diag.query-timeout:30000000}")
    private int queryTimeout;

    /**
     * The default after the colon is a single space; toWhiteListOfDatabase turns that into an
     * empty set because the lone token trims to nothing.
     */
    @Value("${ocp.perf.sql-diag.database-white-list: }")
    private String databaseWhiteListConfig;

    @Value("${ocp.perf.sql-diag.sql-diagnosis-retention-days:30}")
    private Integer sqlDiagnosisRetentionDays;

    @Value("${ocp.perf.sql-diag.diagnosis-task-retention-days:30}")
    private Integer diagnosisTaskRetentionDays;

    /**
     * Shared by both partition policies in SqlDiagnoseConfiguration as their prepare-ahead day
     * count.
     */
    @Value("${ocp.perf.sql-diag.prepare-partition-ahead:8}")
    private int preparePartitionAheadDays = 8;

    @Value("${ocp.perf.sql-diag.outline-history-query-days:30}")
    private Integer outlineHistoryQueryDays;

    @Value("#{T(org.springframework.boot.convert.DurationStyle).SIMPLE.parse(\"${ocp.perf.sql-outline-performance-compare-duration:30m}\")}")
    private Duration outlinePerformanceCompareDuration = Duration.ofMinutes(30);

    @Value("${ocp.perf.sql-diag.tenant-white-list:}")
    private String tenantWhiteList;

    @Value("${ocp.perf.sql-diag.diagnose.standby-cluster.enabled:false}")
    private boolean diagnoseStandByCluster;

    public Set<String> getWhiteListOfDatabase() {
        if (this.hierarchyPropertyService != null) {
            return toWhiteListOfDatabase(hierarchyPropertyService.getValue(null, null, DATABASE_WHITE_LIST_KEY)
                .orElse(databaseWhiteListConfig));
        } else {
            return toWhiteListOfDatabase(databaseWhiteListConfig);
        }
    }

    /**
     *
     * @param obClusterId 若为null，则返回默认配置
     * @param obTenantId 若为null，则返回默认配置
     */
    public Set<String> getWhiteListOfDatabase(Long obClusterId, String clusterName, Long obTenantId) {
        if (obClusterId == null || obTenantId == null) {
            return getWhiteListOfDatabase();
        }
        if (this.hierarchyPropertyService == null) {
            return getWhiteListOfDatabase();
        }
        // Without the stat context the tenant cannot be resolved, so only the global level of the
        // hierarchical property is consulted.
        if (this.statContextService == null) {
            return toWhiteListOfDatabase(hierarchyPropertyService.getValue(null, null, DATABASE_WHITE_LIST_KEY)
                .orElse(databaseWhiteListConfig));
        }
        // The lookup takes the OB cluster id, cluster name and OB tenant id, while the
        // tenant-level read below uses the entity's own clusterId and id instead.
        ObTenantEntity tenantEntity = statContextService.getObTenantEntity(obClusterId, clusterName, obTenantId);
        if (tenantEntity == null) {
            return toWhiteListOfDatabase(hierarchyPropertyService.getValue(null, null, DATABASE_WHITE_LIST_KEY)
                .orElse(databaseWhiteListConfig));
        }
        String configValue = hierarchyPropertyService.getValue(tenantEntity.getClusterId(), tenantEntity.getId(),
            DATABASE_WHITE_LIST_KEY, databaseWhiteListConfig);
        return toWhiteListOfDatabase(configValue);
    }

    /**
     * Example: "db1, Sales" splits into "db1" and " Sales", and after trimming the set is {db1,
     * DB1, Sales, SALES}; empty tokens such as the one in "a,,b" are dropped, and repeats collapse
     * in the HashSet.
     */
    private Set<String> toWhiteListOfDatabase(String configValue) {
        if (StringUtils.isEmpty(configValue)) {
            return Collections.emptySet();
        }
        HashSet<String> res = new HashSet<>();
        String[] list = configValue.split(",");
        for (String s : list) {
            if (s != null) {
                String trimmed = s.trim();
                if (!trimmed.isEmpty()) {
                    res.add(trimmed);
                    res.add(trimmed.toUpperCase());
                }
            }
        }
        return res;
    }

    /**
     * Unlike the database list, tokens are neither trimmed nor upper-cased, so "t1, t2" yields t1
     * and " t2".
     */
    public Set<String> getWhiteListOfTenant() {
        if (StringUtils.isBlank(tenantWhiteList)) {
            return Collections.emptySet();
        }
        return new HashSet<>(Arrays.asList(tenantWhiteList.split(",")));
    }
}
