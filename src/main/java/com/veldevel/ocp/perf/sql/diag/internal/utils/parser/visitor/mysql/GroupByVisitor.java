package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.mysql;

import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.GroupBy;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.SqlTrees;
import com.veldevel.sqlparser.mysql.sql.OBParser;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class GroupByVisitor {

    /**
     * The sort can be eliminated when every item is a bare column; select aliases are not resolved.
     */
    public static Optional<GroupBy> parseGroupBy(OBParser.Simple_selectContext ctx) {
        // Empty rather than a GroupBy with no columns, so callers can tell "no GROUP BY" apart.
        if (ctx.group_by() == null) {
            return Optional.empty();
        }
        List<OBParser.ExprContext> exprs = ctx.group_by().expr();
        // An empty alias map means a GROUP BY item naming a select alias stays unresolved, unlike
        // the Oracle visitor.
        return Optional.of(GroupBy.builder().columns(SqlTrees.MYSQL.keyColumns(exprs, Collections.emptyMap()))
            .eliminateSort(SqlTrees.MYSQL.allColumns(exprs)).build());
    }
}
