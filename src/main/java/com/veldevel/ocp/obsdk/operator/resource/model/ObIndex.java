package com.veldevel.ocp.obsdk.operator.resource.model;

/**
 * An index of a table; no caller reads its members.
 */
public class ObIndex {
}
