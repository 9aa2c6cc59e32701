/*
 * Builds property writers that store a value for one tenant. Each call looks the tenant up by its
 * platform id and saves the value under that tenant's cluster id through the property upsert.
 */
package com.veldevel.ocp.core.property.internal;

import com.veldevel.ocp.core.metadb.repo.ob.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.property.PropertyRepository;
import com.veldevel.ocp.core.property.HierarchyProperty;
import com.veldevel.ocp.core.property.HierarchyPropertyHelperService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HierarchyPropertyHelperServiceImpl implements HierarchyPropertyHelperService {

    @Autowired
    private ObTenantRepository tenantRepository;

    @Autowired
    private PropertyRepository propertyRepository;

    /**
     * The tenant's value is stored under its cluster, taken from the tenant row.
     */
    @Override
    public HierarchyProperty<ObTenantEntity, Long> byTenantAndCluster(String key) {
        // The lambda captures key, so one writer serves that key for any tenant; nothing is read
        // until setValueById runs.
        return (tenantId, value) -> {
            ObTenantEntity tenant = tenantRepository.findById(tenantId);
            if (tenant == null) {
                // An unknown tenant id fails here, before anything is written.
                throw new IllegalArgumentException("tenant is not exist");
            }
            propertyRepository.saveValue(tenant.getClusterId(), tenantId, key, value);
        };
    }
}
