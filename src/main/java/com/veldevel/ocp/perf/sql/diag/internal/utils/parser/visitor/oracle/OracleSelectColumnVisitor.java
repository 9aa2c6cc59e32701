/*
 * Two thin entry points over one Oracle select-expression list: parseColumns returns
 * SqlTrees.ORACLE.columns as a plain list rather than wrapping it in a Select, and
 * getColumnAliasMap returns SqlTrees.ORACLE.aliases.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.oracle;

import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Column;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.SqlTrees;
import com.veldevel.sqlparser.oracle.sql.OBParser;

import java.util.List;
import java.util.Map;

public class OracleSelectColumnVisitor {

    public static List<Column> parseColumns(OBParser.Select_expr_listContext ctx) {
        return SqlTrees.ORACLE.columns(ctx);
    }

    public static Map<String, Column> getColumnAliasMap(OBParser.Select_expr_listContext ctx) {
        return SqlTrees.ORACLE.aliases(ctx);
    }
}
