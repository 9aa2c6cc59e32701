/*
 * Turns a MySQL parser expression into a flat list of conditions. The public entry creates the
 * list, and a recursive helper fills it by descending through AND nodes. Each part that is not an
 * AND becomes one condition through SqlTrees.MYSQL.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.mysql;

import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Condition;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Operator;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.QueryCondition;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.SqlTrees;
import com.veldevel.sqlparser.mysql.sql.OBParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ConditionVisitor {

    /**
     * The expression split at AND, one condition per part; empty for no expression.
     */
    public static Optional<QueryCondition> parseQueryCondition(OBParser.ExprContext expr) {
        if (expr == null) {
            return Optional.empty();
        }
        List<Condition> conditions = new ArrayList<>();
        split(expr, conditions);
        return Optional.of(new QueryCondition(conditions));
    }

    private static void split(OBParser.ExprContext e, List<Condition> out) {
        OBParser.Bool_priContext b = e.bool_pri();
        // Recurses into each child expression in order, so nested ANDs flatten into one list; for
        // example a AND b AND c gives three conditions however the grammar nests them.
        if (e.AND() != null) {
            e.expr().forEach(x -> split(x, out));
        } else if (b == null) {
            // There is no bool_pri to classify, so no operator can be derived and the whole
            // expression becomes a single condition.
            out.add(SqlTrees.MYSQL.condition(e, Operator.OTHER));
        } else if (b.bool_pri() == null) {
            // A bool_pri with no nested bool_pri wraps a single predicate, so both the condition
            // and its operator come from that predicate.
            out.add(SqlTrees.MYSQL.condition(b.predicate(), Operator.from(b.predicate())));
        } else {
            // Otherwise the operator is derived from the bool_pri itself.
            out.add(SqlTrees.MYSQL.condition(b, Operator.from(b)));
        }
    }
}
