package com.veldevel.ocp.core.property;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * A stored property value with the time it was last written.
 */
@Data
public class PropertyValue {
    private String value;
    /**
     * Read from update_time, which saveValue resets on every overwrite.
     */
    private OffsetDateTime updateTime;
}
