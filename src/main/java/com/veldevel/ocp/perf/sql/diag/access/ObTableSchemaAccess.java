/*
 * Reads a table's schema, CREATE TABLE text, columns, indexes and statistics, each selected by the
 * same kind of query parameter.
 */
package com.veldevel.ocp.perf.sql.diag.access;

import com.veldevel.ocp.obsdk.operator.resource.model.ObIndex;
import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;
import com.veldevel.ocp.perf.sql.diag.entity.ObTableSchemaEntity;
import com.veldevel.ocp.perf.sql.diag.entity.ObTableStatisticsEntity;
import com.veldevel.ocp.perf.sql.diag.param.QueryTableSchemaParam;

import java.util.List;

public interface ObTableSchemaAccess {

    void deleteAll();

    ObTableSchemaEntity queryObTableSchema(QueryTableSchemaParam param);

    String queryCreateTableDDL(QueryTableSchemaParam param);

    List<ObColumn> queryTableColumns(QueryTableSchemaParam param);

    List<ObIndex> queryTableIndexes(QueryTableSchemaParam param);

    ObTableStatisticsEntity queryObTableStatistics(QueryTableSchemaParam param);
}
