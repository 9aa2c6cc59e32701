/*
 * Lombok bean of index-creation advice: the database, the table and the ordered key columns, each
 * stored as a column name with the name of its data type.
 */
package com.veldevel.ocp.perf.sql.tuning.model;

import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Advice to create an index on the columns, in key order.
 */
@Data
public class IndexCreationAdvice implements SqlAdvice {
    private String dbName;
    private String table;
    private List<IndexColumn> columns;

    @Data
    @AllArgsConstructor
    public static class IndexColumn {
        private String name;
        private String dataType;

        /**
         * Copies the column's name and its data type's name, so the column's data type must be
         * set.
         */
        public static IndexColumn from(ObColumn c) {
            return new IndexColumn(c.getName(), c.getDataType().getName());
        }
    }
}
