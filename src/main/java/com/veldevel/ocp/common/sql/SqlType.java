/*
 * Kinds of SQL statement; a locking select is its own kind.
 */
package com.veldevel.ocp.common.sql;

public enum SqlType {
    SELECT,
    SELECT_FOR_UPDATE,
    UPDATE,
    DELETE,
    INSERT,
    REPLACE,
    MERGE
}
