package com.veldevel.ocp.obops.resource;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Takes ids inside the database plus the cluster name, not platform ids.
 */
public interface TenantResourceTrendService {

    /**
     * CPU usage samples of the tenant in the interval, as fractions (0.6 is 60%).
     */
    List<Double> getTenantCpuUsageMetricValues(Long obClusterId, String clusterName, Long obTenantId,
            OffsetDateTime start, OffsetDateTime end);
}
