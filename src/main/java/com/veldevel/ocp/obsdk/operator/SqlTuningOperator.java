/*
 * Fetches the CREATE TABLE statement of a table in a database.
 */
package com.veldevel.ocp.obsdk.operator;

public interface SqlTuningOperator {

    String getCreateTableDDL(String dbName, String tableName);
}
