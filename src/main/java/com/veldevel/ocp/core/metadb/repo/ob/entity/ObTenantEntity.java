package com.veldevel.ocp.core.metadb.repo.ob.entity;

import lombok.Data;

/**
 * A tenant row of the meta database.
 */
@Data
public class ObTenantEntity {
    private Long id;
    /**
     * Holds ob_tenant.cluster_id, which matches ob_cluster.id, not ob_cluster_id.
     */
    private Long clusterId;
}
