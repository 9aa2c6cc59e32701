/*
 * Index kinds: primary, unique global, unique local, or normal.
 */
package com.veldevel.ocp.obsdk.operator.resource.model;

public enum IndexType {
    PRIMARY,
    UNIQUE_GLOBAL,
    UNIQUE_LOCAL,
    NORMAL
}
