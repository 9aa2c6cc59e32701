package com.veldevel.ocp.perf.sql.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SqlStatUtilsTest {

    @Test
    void getSysDbId() {
        assertEquals(201001L, SqlStatUtils.getSysDbId("4.2.1.0", 1002L));
        assertEquals(201001L, SqlStatUtils.getSysDbId(null, 1002L));
        long sys = SqlStatUtils.getSysDbId("3.2.4.5", 1002L);
        assertEquals((1002L << 40) | 201001L, sys);
        // With equal upper bits, only the low part orders the ids.
        assertFalse(((1002L << 40) | 500001L) < sys);
        assertTrue(((1002L << 40) | 1L) < sys);
    }
}
