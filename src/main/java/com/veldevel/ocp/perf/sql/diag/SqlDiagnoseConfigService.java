/*
 * Lists and updates SQL diagnosis settings as property metas for a cluster or a tenant.
 */
package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.core.property.PropertyMeta;

import org.springframework.data.domain.Page;

public interface SqlDiagnoseConfigService {

    Page<PropertyMeta> getSqlDiagnoseConfigs(Long clusterId, Long tenantId, String keyLike);

    PropertyMeta updateSqlDiagnoseConfigs(Long clusterId, Long tenantId, Long id, String newValue);
}
