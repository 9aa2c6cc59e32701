/*
 * Hands out a writer that stores one property key per tenant.
 */
package com.veldevel.ocp.core.property;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

public interface HierarchyPropertyHelperService {

    HierarchyProperty<ObTenantEntity, Long> byTenantAndCluster(String key);
}
