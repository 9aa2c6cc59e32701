/*
 * Holds what was extracted from one SQL statement: its type, tables, select columns, condition,
 * ordering, grouping and column aliases. supported defaults to true and is set false for statement
 * shapes the parse paths decline to analyse. Fields the builder does not set stay null, except
 * columnAliasMap, which defaults to an empty map.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser;

import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Column;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.GroupBy;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Join;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Order;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.QueryCondition;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Select;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Table;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SqlStatementParseResult {
    @Builder.Default
    private boolean supported = true;
    private QueryCondition condition;
    private Order orderBy;
    private GroupBy groupBy;
    private Select select;
    private List<Table> tables;
    private SqlType type;
    private Join join;
    @Builder.Default
    Map<String, Column> columnAliasMap = Collections.emptyMap();
}
