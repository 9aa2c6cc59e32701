/*
 * Reads property values at the global, cluster or tenant level from the property repository, and
 * keeps an in-process cache of the values in effect. The plain getters always query the database.
 * getRunningValue answers from the cache and loads through getValue on a miss, until
 * invalidateCache drops that entry.
 */
package com.veldevel.ocp.core.property.internal;

import com.veldevel.ocp.core.metadb.repo.property.PropertyRepository;
import com.veldevel.ocp.core.property.HierarchyPropertyThreeLevelService;
import com.veldevel.ocp.core.property.PropertyValue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HierarchyPropertyThreeLevelServiceImpl implements HierarchyPropertyThreeLevelService {

    /**
     * The values in effect by cluster id, tenant id and key, read once and kept until invalidated.
     */
    private final Map<List<Object>, Optional<String>> runningValues = new ConcurrentHashMap<>();

    @Autowired
    private PropertyRepository propertyRepository;

    @Override
    public Optional<PropertyValue> getValueWithUpdateTime(Long clusterId, Long tenantId, String key) {
        return Optional.ofNullable(propertyRepository.findValue(clusterId, tenantId, key));
    }

    @Override
    public Optional<String> getRunningValue(Long clusterId, Long tenantId, String key) {
        // The cache key is a list of the three arguments, compared by content, so null ids are
        // allowed. An absent value is cached too, as an empty Optional, so a missing key is not
        // read again until it is invalidated.
        return runningValues.computeIfAbsent(Arrays.asList(clusterId, tenantId, key),
                k -> getValue(clusterId, tenantId, key));
    }

    @Override
    public void invalidateCache(Long clusterId, Long tenantId, String key) {
        runningValues.remove(Arrays.asList(clusterId, tenantId, key));
    }

    @Override
    public Optional<String> getValue(Long clusterId, Long tenantId, String key) {
        return getValueWithUpdateTime(clusterId, tenantId, key).map(PropertyValue::getValue);
    }

    @Override
    public String getValue(Long clusterId, Long tenantId, String key, String defaultValue) {
        return getValue(clusterId, tenantId, key).orElse(defaultValue);
    }
}
