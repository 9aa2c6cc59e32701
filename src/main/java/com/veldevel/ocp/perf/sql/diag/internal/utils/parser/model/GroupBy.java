/*
 * Holds grouping columns and an eliminateSort flag; Lombok generates builder and accessors.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class GroupBy {
    List<Column> columns;
    boolean eliminateSort;
}
