package com.veldevel.ocp.obops.tenant.model;

import lombok.Data;

/**
 * A tenant of the platform.
 */
@Data
public class Tenant {
    private Long id;
    private Long clusterId;
}
