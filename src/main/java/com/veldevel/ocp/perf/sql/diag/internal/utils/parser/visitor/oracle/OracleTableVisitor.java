/*
 * Maps Oracle table factors to tables, every path going through parseTableFromTblName, which
 * yields empty for a factor without a table name. The FROM-list overload searches all factors and
 * drops the empty results, and the DML overload reads the one factor of its clause.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.oracle;

import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Table;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.SqlTrees;
import com.veldevel.sqlparser.oracle.sql.OBParser;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class OracleTableVisitor {

    /**
     * One table per named table factor; a subquery in FROM gives none.
     */
    public static List<Table> parseTable(OBParser.From_listContext ctx) {
        return SqlTrees.ORACLE.find(ctx, OBParser.Table_factorContext.class).stream()
            .map(OracleTableVisitor::parseTableFromTblName)
            .flatMap(Optional::stream)
            .collect(Collectors.toList());
    }

    public static Optional<Table> parseTable(OBParser.Dml_table_clauseContext ctx) {
        // The clause must hold a table_factor, since the helper reads tbl_name from it without a
        // null check.
        return parseTableFromTblName(ctx.table_factor());
    }

    public static Optional<Table> parseTableFromTblName(OBParser.Table_factorContext ctx) {
        // NAME is read only when a table name is present, so an unnamed factor never reaches
        // SqlTrees.table.
        return Optional.ofNullable(ctx.tbl_name()).map(n -> SqlTrees.table(n, ctx.NAME()));
    }
}
