/*
 * Lombok bean describing one statement: its id, database name and id, text, SQL type, a list of
 * database and table name pairs, and a statement string.
 */
package com.veldevel.ocp.perf.sql.model;

import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.util.List;

import lombok.Data;

@Data
public class SqlInfo {
    public String sqlId;
    public String dbName;
    public Long dbId;
    public String sqlText;
    private SqlType sqlType;
    private List<SqlStatUtils.PerfSqlStatTable> tableList;
    private String statement;
}
