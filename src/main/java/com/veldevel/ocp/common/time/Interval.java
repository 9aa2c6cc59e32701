/*
 * A span of time given by its start and end instants.
 */
package com.veldevel.ocp.common.time;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class Interval {
    public OffsetDateTime start;
    public OffsetDateTime end;
}
