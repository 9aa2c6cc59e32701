/*
 * Lists the SQL-diagnosis settings for a cluster and tenant and updates one of them.
 * getSqlDiagnoseConfigs starts from the metadata of every visible property and keeps only the
 * fixed diagnosis keys. It overlays each kept entry with the value, update time and running value
 * resolved through the three-level hierarchy service, masking them with PropertyService.sanitize.
 * updateSqlDiagnoseConfigs reuses that listing to turn an id into a key, writes the new value at
 * tenant level, then invalidates the hierarchy cache for that cluster, tenant and key.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.HierarchyProperty;
import com.veldevel.ocp.core.property.HierarchyPropertyHelperService;
import com.veldevel.ocp.core.property.HierarchyPropertyThreeLevelService;
import com.veldevel.ocp.core.property.PropertyMeta;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.perf.sql.diag.SqlDiagnoseConfigService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class SqlDiagnoseConfigServiceImpl implements SqlDiagnoseConfigService {

    /**
     * The listing returns configs in this order and never includes a key outside this list; a key
     * that has no visible property metadata is skipped without error.
     */
    private static final List<String> DIAG_CONFIG_KEYS = Arrays.asList(
            "ocp.perf.sql-diag.index-diagnoser-config",
            "ocp.perf.sql-diag.perf-diagnoser-config",
            "ocp.perf.sql.diag-plan-change-config",
            "ocp.perf.sql-diag.ineffective-hint-config",
            "ocp.perf.sql-diag.awful-performance-index-used-config",
            "ocp.perf.sql-diag.table-scan-index-not-used-config",
            "ocp.perf.sql-diag.table-scan-index-not-exists-config",
            "ocp.perf.sql-diag.row-lock-contention-high-config",
            "ocp.perf.sql-diag.performance-degradation-config",
            "ocp.perf.sql-diag.execution-spike-config",
            "ocp.perf.sql-diag.cpu-time-proportion-high-config",
            "ocp.perf.sql-diag.performance-degradation-after-plan-changed-config",
            "ocp.perf.sql-diag.database-white-list"
    );
    @Autowired
    private HierarchyPropertyThreeLevelService hierarchyPropertyService;

    @Autowired
    private HierarchyPropertyHelperService hierarchyPropertyHelperService;

    @Autowired
    private PropertyService propertyService;

    @Override
    public Page<PropertyMeta> getSqlDiagnoseConfigs(Long clusterId, Long tenantId, String keyLike) {
        // Unpaged so that the lookup map holds every visible property; Collectors.toMap throws
        // IllegalStateException if two metadata entries share a key.
        Page<PropertyMeta> allVisibleProperties = propertyService.findAllVisibleProperties(null, Pageable.unpaged());
        Map<String, PropertyMeta> propertyMetaMap = allVisibleProperties.getContent().stream()
                .collect(Collectors.toMap(PropertyMeta::getKey, e -> e));

        List<PropertyMeta> result = new ArrayList<>();
        for (String key : DIAG_CONFIG_KEYS) {
            // A null keyLike means no filter; otherwise it is a case-sensitive substring match, so
            // "index" keeps four keys, including index-diagnoser-config and
            // table-scan-index-not-used-config.
            if (keyLike != null && !key.contains(keyLike)) {
                continue;
            }
            PropertyMeta property = propertyMetaMap.get(key);
            if (property == null) {
                continue;
            }

            // When no stored value is found, or its value or update time is null, the meta keeps
            // the value or update time it came with.
            hierarchyPropertyService.getValueWithUpdateTime(clusterId, tenantId, key).ifPresent(v -> {
                if (v.getValue() != null) {
                    String sanitizedValue = propertyService.sanitize(property.getMasked(), v.getValue());
                    property.setValue(sanitizedValue);
                }
                if (v.getUpdateTime() != null) {
                    property.setUpdateTime(v.getUpdateTime());
                }
            });

            // The running value is masked with the same flag as the stored value, so both are
            // shown the same way.
            hierarchyPropertyService.getRunningValue(clusterId, tenantId, key).ifPresent(runningValue -> {
                String sanitizedRunningValue = propertyService.sanitize(property.getMasked(), runningValue);
                property.setRunningValue(sanitizedRunningValue);
            });

            result.add(property);
        }

        Pageable pageable;
        // PageRequest.of rejects a size below 1, so an empty result gets a nominal size of 10;
        // otherwise one page holds everything, e.g. 13 matching keys give size 13 and total 13.
        if (CollectionUtils.isEmpty(result)) {
            pageable = PageRequest.of(0, 10);
        } else {
            pageable = PageRequest.of(0, result.size());
        }

        return new PageImpl<>(result, pageable, result.size());
    }

    @Override
    public PropertyMeta updateSqlDiagnoseConfigs(Long clusterId, Long tenantId, Long id, String newValue) {
        // Only ids belonging to the listed diagnosis keys can be found here, so the id of any
        // other property is rejected with the exception below.
        PropertyMeta propertyMeta = getSqlDiagnoseConfigs(clusterId, tenantId, null)
                .stream()
                .filter(t -> t.getId().equals(id))
                .findFirst().orElse(null);
        if (propertyMeta == null) {
            throw new IllegalArgumentException("property id is not exist");
        }
        HierarchyProperty<ObTenantEntity, Long> property =
                hierarchyPropertyHelperService.byTenantAndCluster(propertyMeta.getKey());
        property.setValueById(tenantId, newValue);
        // Invalidated after the write so that later reads for this cluster, tenant and key do not
        // return the value cached before it.
        hierarchyPropertyService.invalidateCache(clusterId, tenantId, propertyMeta.getKey());
        // The returned meta shows the new value only when it is non-null; its running value and
        // update time still come from the listing above.
        if (newValue != null) {
            String sanitizedValue = propertyService.sanitize(propertyMeta.getMasked(), newValue);
            propertyMeta.setValue(sanitizedValue);
        }
        return propertyMeta;
    }

}
