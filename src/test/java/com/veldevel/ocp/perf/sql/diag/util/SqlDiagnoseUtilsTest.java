/*
 * Checks that SqlDiagnoseUtils.getMulti returns the multiplier of the largest threshold key not
 * above the value, and returns the default below every key or with an empty map.
 */
package com.veldevel.ocp.perf.sql.diag.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlDiagnoseUtilsTest {

    @Test
    void getMulti() {
        Map<Long, Double> config = Map.of(10L, 1.5D, 100L, 1.2D, 1000L, 1.1D);
        assertEquals(1.2D, SqlDiagnoseUtils.getMulti(500.5D, config, 2D));
        // A value equal to a key matches it, so 1000 picks 1.1.
        assertEquals(1.1D, SqlDiagnoseUtils.getMulti(1000D, config, 2D));
        assertEquals(1.5D, SqlDiagnoseUtils.getMulti(10D, config, 2D));
        assertEquals(2D, SqlDiagnoseUtils.getMulti(9.9D, config, 2D));
        assertEquals(2D, SqlDiagnoseUtils.getMulti(5D, Map.of(), 2D));
    }
}
