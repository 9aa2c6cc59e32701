/*
 * Returns a tenant's CPU usage samples over a time window. It converts the window bounds to epoch
 * microseconds and reads the samples through the CPU usage DAO.
 */
package com.veldevel.ocp.obops.resource.internal;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.obops.resource.TenantResourceTrendService;
import com.veldevel.ocp.obops.resource.monitordb.dao.TenantCpuUsageDao;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The samples are read from the table ob_tenant_cpu_usage, which stands in for the metric store.
 */
@Service
public class TenantResourceTrendServiceImpl implements TenantResourceTrendService {

    @Autowired
    private TenantCpuUsageDao cpuUsageDao;

    @Override
    public List<Double> getTenantCpuUsageMetricValues(Long obClusterId, String clusterName, Long obTenantId,
            OffsetDateTime start, OffsetDateTime end) {
        // Both bounds are inclusive, because the DAO uses BETWEEN; any part of start or end below
        // a microsecond is dropped.
        return cpuUsageDao.listCpuUsage(obClusterId, clusterName, obTenantId, TimeUtils.toUs(start),
                TimeUtils.toUs(end));
    }
}
