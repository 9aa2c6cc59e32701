/*
 * Two thin entry points over one MySQL select-expression list: parseSelect wraps
 * SqlTrees.MYSQL.columns in a Select, and getColumnAliasMap returns SqlTrees.MYSQL.aliases, a map
 * of the type that parseOrderBy takes.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.mysql;

import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Column;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Select;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.SqlTrees;
import com.veldevel.sqlparser.mysql.sql.OBParser;

import java.util.Map;

public class SelectColumnVisitor {

    public static Select parseSelect(OBParser.Select_expr_listContext ctx) {
        return Select.builder().columns(SqlTrees.MYSQL.columns(ctx)).build();
    }

    public static Map<String, Column> getColumnAliasMap(OBParser.Select_expr_listContext ctx) {
        return SqlTrees.MYSQL.aliases(ctx);
    }
}
