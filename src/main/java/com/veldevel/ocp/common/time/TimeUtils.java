/*
 * Converts offset date-times to epoch microseconds, or to the same instant at UTC.
 */
package com.veldevel.ocp.common.time;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public class TimeUtils {

    /**
     * Epoch microseconds of the instant.
     */
    public static long toUs(OffsetDateTime time) {
        // Nanoseconds below a microsecond are dropped, so 1.0000015 s gives 1000001 us.
        return time.toEpochSecond() * 1_000_000L + time.getNano() / 1_000;
    }

    public static OffsetDateTime toUtc(OffsetDateTime time) {
        return time.withOffsetSameInstant(ZoneOffset.UTC);
    }
}
