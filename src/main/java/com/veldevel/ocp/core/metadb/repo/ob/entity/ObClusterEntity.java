package com.veldevel.ocp.core.metadb.repo.ob.entity;

import lombok.Data;

/**
 * A cluster row of the meta database.
 */
@Data
public class ObClusterEntity {
    /**
     * The row id that ob_tenant.cluster_id refers to.
     */
    private Long id;
}
