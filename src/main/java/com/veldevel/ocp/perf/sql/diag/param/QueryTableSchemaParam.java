/*
 * Lombok data bean naming one table by tenant id, database name and table name.
 */
package com.veldevel.ocp.perf.sql.diag.param;

import lombok.Data;

@Data
public class QueryTableSchemaParam {
    public Long tenantId;
    public String databaseName;
    public String tableName;
}
