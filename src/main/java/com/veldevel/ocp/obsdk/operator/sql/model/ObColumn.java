package com.veldevel.ocp.obsdk.operator.sql.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A table column with its statistics; min and max values are kept as text.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObColumn {
    private String name;
    private ObDataType dataType;
    /**
     * As text "10" sorts before "9", so check dataType.isNumeric before comparing them as numbers.
     */
    private String minValue;
    private String maxValue;
    private Long ndvCount;
}
