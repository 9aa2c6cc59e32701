package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.mysql;

import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.SqlTrees;
import com.veldevel.sqlparser.mysql.sql.OBParser;

import java.util.List;

import org.antlr.v4.runtime.tree.ParseTree;

public class SubQueryVisitor {

    /**
     * Every select, update and delete of the tree, subqueries and union parts included, outer
     * first.
     */
    public static List<ParseTree> parseSubQuery(ParseTree root) {
        // Update and delete nodes come back too, so callers must check each node's type before
        // casting to Simple_selectContext.
        return SqlTrees.findAll(root, OBParser.Simple_selectContext.class, OBParser.Update_stmtContext.class,
            OBParser.Delete_stmtContext.class);
    }
}
