/*
 * MyBatis mapper that lists a tenant's CPU usage samples in a time window, oldest first.
 */
package com.veldevel.ocp.obops.resource.monitordb.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface TenantCpuUsageDao {

    /**
     * sample_time is compared in epoch microseconds against two inclusive bounds; the tenant is
     * matched on cluster id, cluster name and tenant id together.
     */
    @Select("SELECT cpu_usage FROM ob_tenant_cpu_usage WHERE ob_cluster_id = #{obClusterId}"
            + " AND cluster_name = #{clusterName} AND ob_tenant_id = #{obTenantId}"
            + " AND sample_time BETWEEN #{startTimeUs} AND #{endTimeUs} ORDER BY sample_time")
    List<Double> listCpuUsage(@Param("obClusterId") Long obClusterId, @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId, @Param("startTimeUs") long startTimeUs,
            @Param("endTimeUs") long endTimeUs);
}
