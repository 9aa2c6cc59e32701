package com.veldevel.ocp.obsdk.operator.sql.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The SQL type name as written, e.g. "bigint" or "decimal(10,2)".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObDataType {

    private static final Set<String> NUMERIC = new HashSet<>(Arrays.asList("tinyint", "smallint",
            "mediumint", "int", "integer", "bigint", "decimal", "numeric", "number", "float", "double",
            "real", "binary_float", "binary_double"));

    private String name;

    /**
     * Judged by the base name, before any length or "unsigned".
     */
    public boolean isNumeric() {
        // Example: " DECIMAL(10,2) " gives "decimal" and "int unsigned" gives "int", both numeric.
        // A null name throws NullPointerException.
        return NUMERIC.contains(name.trim().toLowerCase().split("[ (]")[0]);
    }
}
