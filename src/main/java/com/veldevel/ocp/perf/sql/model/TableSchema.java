/*
 * Lombok builder bean of one table's database and table names, its columns and its indexes, with
 * lookups by column name.
 */
package com.veldevel.ocp.perf.sql.model;

import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TableSchema {
    private String dbName;
    private String tableName;
    private List<ObColumn> columns;
    private List<TableIndex> indexes;

    /**
     * The column of exactly this name, or null.
     */
    public ObColumn getColumn(String name) {
        // The name match is exact and case-sensitive, so callers must pass the case that was used
        // when the schema was built. The columns list must be set.
        return columns.stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
    }

    public List<String> getColumnNames() {
        // The names come back in the order of the columns list.
        return columns.stream().map(ObColumn::getName).collect(Collectors.toList());
    }
}
