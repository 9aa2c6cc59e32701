/*
 * A property key with its value, masking flag, update time and running value.
 */
package com.veldevel.ocp.core.property;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class PropertyMeta {
    private Long id;
    private String key;
    private String value;
    private Boolean masked;
    private OffsetDateTime updateTime;
    private String runningValue;
}
