package com.veldevel.ocp.core.property;

import java.util.Optional;

/**
 * Property values stored at three levels (global, cluster, tenant); a null id means the level
 * above.
 */
public interface HierarchyPropertyThreeLevelService {

    Optional<PropertyValue> getValueWithUpdateTime(Long clusterId, Long tenantId, String key);

    /**
     * Cached per argument triple until invalidateCache, while getValue reads the store every time.
     */
    Optional<String> getRunningValue(Long clusterId, Long tenantId, String key);

    void invalidateCache(Long clusterId, Long tenantId, String key);

    Optional<String> getValue(Long clusterId, Long tenantId, String key);

    String getValue(Long clusterId, Long tenantId, String key, String defaultValue);
}
