/*
 * MyBatis mapper that reads tenant rows of the meta database, filling each with only its id and
 * cluster id.
 */
package com.veldevel.ocp.core.metadb.repo.ob;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ObTenantRepository {

    /**
     * Finds a tenant by the ids used inside the database, matching the cluster on both its
     * ob_cluster_id and its name; returns null when no row matches.
     */
    @Select("SELECT t.id, t.cluster_id FROM ob_tenant t JOIN ob_cluster c ON c.id = t.cluster_id"
            + " WHERE c.ob_cluster_id = #{obClusterId} AND c.cluster_name = #{clusterName}"
            + " AND t.ob_tenant_id = #{obTenantId}")
    ObTenantEntity findByObTenantId(@Param("obClusterId") Long obClusterId, @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId);

    @Select("SELECT id, cluster_id FROM ob_tenant WHERE id = #{id}")
    ObTenantEntity findById(@Param("id") Long id);
}
