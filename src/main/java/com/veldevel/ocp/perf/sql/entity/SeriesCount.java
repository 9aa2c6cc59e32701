package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;

/**
 * Lombok supplies the accessors; both fields are boxed and may be null.
 */
@Data
public class SeriesCount {
    /**
     * Start of the bucket, epoch microseconds.
     */
    private Long timestamp;
    private Long count;
}
