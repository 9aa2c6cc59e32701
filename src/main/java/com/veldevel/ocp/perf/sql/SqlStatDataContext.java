package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import lombok.Data;

/**
 * The tenant a statement runs in: its ids inside the database (ob*) and in the platform.
 */
@Data
public class SqlStatDataContext {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    /**
     * Platform ids, unlike the ob* fields above.
     */
    public Long clusterId;
    public Long tenantId;
    public TenantMode mode;
    public String obVersion;
}
