/*
 * Holds a column name and optional table alias; both getters strip backquotes and return null
 * unchanged, so `id` reads as id.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Column {
    private String columnName;
    private String tableAlias;

    public String getColumnName() {
        if (columnName == null) {
            return null;
        }
        return columnName.replace("`", "");
    }

    public String getTableAlias() {
        if (tableAlias == null) {
            return null;
        }
        return tableAlias.replace("`", "");
    }
}
