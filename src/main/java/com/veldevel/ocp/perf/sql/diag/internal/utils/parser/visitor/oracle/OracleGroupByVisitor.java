/*
 * Builds the GROUP BY summary of an Oracle simple select. The group-by expressions become key
 * columns through SqlTrees.ORACLE with the caller's alias map. Unlike ORDER BY, sort elimination
 * here depends only on every expression being a bare column, with no direction check.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.oracle;

import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Column;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.GroupBy;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.SqlTrees;
import com.veldevel.sqlparser.oracle.sql.OBParser;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class OracleGroupByVisitor {

    /**
     * The sort can be eliminated when every item is a bare column; select aliases are resolved.
     */
    public static Optional<GroupBy> parseGroupBy(OBParser.Simple_selectContext ctx, Map<String, Column> aliasMap) {
        if (ctx.group_by() == null) {
            return Optional.empty();
        }
        List<OBParser.ExprContext> exprs = ctx.group_by().expr();
        return Optional.of(GroupBy.builder().columns(SqlTrees.ORACLE.keyColumns(exprs, aliasMap))
            .eliminateSort(SqlTrees.ORACLE.allColumns(exprs)).build());
    }
}
