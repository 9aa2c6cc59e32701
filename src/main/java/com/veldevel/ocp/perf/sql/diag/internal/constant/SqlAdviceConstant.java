package com.veldevel.ocp.perf.sql.diag.internal.constant;

import java.util.Set;

/**
 * Set.of is immutable and its contains(null) throws, so check a database name for null and
 * lower-case it before looking it up.
 */
public final class SqlAdviceConstant {

    /**
     * System databases no advice is given for, lower case.
     */
    public static final Set<String> SKIP_DATABASES = Set.of(
            "information_schema", "mysql", "performance_schema", "sys", "__recyclebin", "__public");

    private SqlAdviceConstant() {
    }
}
