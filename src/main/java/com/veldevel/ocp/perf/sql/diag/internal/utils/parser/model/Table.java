/*
 * Holds a database name, table name and alias, and each getter strips backquotes and returns null
 * for an unset field. Only setters, toString and the builder come from Lombok, with no equals or
 * hashCode, so Table instances compare by identity.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model;

import lombok.Builder;
import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
@Builder
public class Table {
    private String dbName;
    private String tableName;
    private String alias;

    public String getDbName() {
        if (dbName == null) {
            return null;
        }
        return dbName.replace("`", "");
    }

    public String getTableName() {
        if (tableName == null) {
            return null;
        }
        return tableName.replace("`", "");
    }

    public String getAlias() {
        if (alias == null) {
            return null;
        }
        return alias.replace("`", "");
    }
}
