/*
 * Builds the ORDER BY summary of an Oracle simple select. The sort-key expressions become key
 * columns through SqlTrees.ORACLE, using the caller's alias map. Sort elimination is allowed only
 * when both the direction check and the bare-column check pass.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.oracle;

import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Column;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Order;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.SqlTrees;
import com.veldevel.sqlparser.oracle.sql.OBParser;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class OrderByVisitorOracle {

    /**
     * The sort can be eliminated when every key is a bare column and all go the same direction.
     */
    public static Optional<Order> parseOrderBy(OBParser.Simple_selectContext ctx, Map<String, Column> aliasMap) {
        if (ctx.order_by() == null) {
            return Optional.empty();
        }
        List<OBParser.Sort_keyContext> keys = ctx.order_by().sort_key();
        List<OBParser.ExprContext> exprs =
            keys.stream().map(OBParser.Sort_keyContext::expr).collect(Collectors.toList());
        // Maps each key to whether it has no DESC, then counts distinct values; for example a, b
        // DESC gives true and false, count 2, so no elimination, while a, b gives count 1. A count
        // of 0 also fails the check.
        boolean oneDirection = keys.stream().map(k -> k.DESC() == null).distinct().count() == 1;
        return Optional.of(Order.builder().columns(SqlTrees.ORACLE.keyColumns(exprs, aliasMap))
            .eliminateSort(oneDirection && SqlTrees.ORACLE.allColumns(exprs)).build());
    }
}
