/*
 * Describes one table index by its table, index name, index kind and column names.
 */
package com.veldevel.ocp.obops.database.model;

import com.veldevel.ocp.obsdk.operator.resource.model.IndexType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TableIndex {
    private String tableName;
    private String indexName;
    public IndexType indexType;
    private List<String> columnNames;
}
