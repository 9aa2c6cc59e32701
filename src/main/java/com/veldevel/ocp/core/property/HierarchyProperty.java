package com.veldevel.ocp.core.property;

/**
 * One property key stored per entity of type E, identified by ID.
 */
public interface HierarchyProperty<E, ID> {

    /**
     * Stores the value for the entity with this id at that entity's own level.
     */
    void setValueById(ID id, String value);
}
