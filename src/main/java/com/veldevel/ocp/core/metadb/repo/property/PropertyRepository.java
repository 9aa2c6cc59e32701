/*
 * MyBatis mapper over the property_meta and property_value tables. It lists and counts the visible
 * property keys, and reads or writes a value at the global, cluster or tenant level, where a null
 * id stands for the wider level.
 */
package com.veldevel.ocp.core.metadb.repo.property;

import com.veldevel.ocp.core.property.PropertyMeta;
import com.veldevel.ocp.core.property.PropertyValue;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface PropertyRepository {

    /**
     * The FROM and WHERE tail shared by the list and count queries, so both always filter alike. A
     * null keyLike drops the key filter; otherwise a key matches when it contains keyLike.
     */
    String VISIBLE = " FROM property_meta WHERE visible = 1"
            + "<if test='keyLike != null'> AND `key` LIKE CONCAT('%', #{keyLike}, '%')</if>";

    /**
     * All visible metas when limit is null.
     */
    @Select("<script>SELECT id, `key`, value, masked, update_time" + VISIBLE + " ORDER BY id"
            + "<if test='limit != null'> LIMIT #{limit} OFFSET #{offset}</if></script>")
    List<PropertyMeta> findVisible(@Param("keyLike") String keyLike, @Param("limit") Integer limit,
            @Param("offset") Long offset);

    @Select("<script>SELECT COUNT(*)" + VISIBLE + "</script>")
    long countVisible(@Param("keyLike") String keyLike);

    /**
     * The tenant's value, else its cluster's, else the global one.
     */
    @Select("SELECT value, update_time FROM property_value WHERE `key` = #{key}"
            + " AND (cluster_id = #{clusterId} AND tenant_id = #{tenantId}"
            + " OR tenant_id IS NULL AND (cluster_id = #{clusterId} OR cluster_id IS NULL))"
            + " ORDER BY tenant_id IS NULL, cluster_id IS NULL LIMIT 1")
    PropertyValue findValue(@Param("clusterId") Long clusterId, @Param("tenantId") Long tenantId,
            @Param("key") String key);

    /**
     * Upsert: a row that clashes on a unique key gets the new value, and its update_time is set to
     * now to the microsecond.
     */
    @Insert("INSERT INTO property_value (cluster_id, tenant_id, `key`, value)"
            + " VALUES (#{clusterId}, #{tenantId}, #{key}, #{value})"
            + " ON DUPLICATE KEY UPDATE value = VALUES(value), update_time = CURRENT_TIMESTAMP(6)")
    void saveValue(@Param("clusterId") Long clusterId, @Param("tenantId") Long tenantId, @Param("key") String key,
            @Param("value") String value);
}
