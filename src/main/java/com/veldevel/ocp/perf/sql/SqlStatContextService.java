/*
 * Looks up context for SQL statistics: the tenant row that matches database-side ids, and a
 * table's schema.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.perf.sql.model.TableSchema;

public interface SqlStatContextService {

    ObTenantEntity getObTenantEntity(Long obClusterId, String clusterName, Long obTenantId);

    TableSchema getTableSchema(Long clusterId, Long tenantId, String dbName, String tableName);
}
