/*
 * Lombok data bean pairing a tenant id with a count.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;

@Data
public class TenantAnomalySqlStatEntity {
    private Long obTenantId;
    private Long count;
}
