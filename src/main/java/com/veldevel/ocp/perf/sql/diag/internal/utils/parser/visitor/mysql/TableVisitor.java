/*
 * Collects tables from MySQL table references by searching for table factors under the node, and
 * builds a table directly from a bare table name.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.mysql;

import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Table;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.SqlTrees;
import com.veldevel.sqlparser.mysql.sql.OBParser;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class TableVisitor {

    /**
     * One table per named table factor; a subquery in FROM gives none.
     */
    public static List<Table> parseTables(OBParser.Table_referencesContext ctx) {
        // Each factor's NAME token is passed along with its name, and is null when the factor has
        // none; getTable passes null for that argument outright.
        return SqlTrees.MYSQL.find(ctx, OBParser.Table_factorContext.class).stream()
            .filter(f -> f.tbl_name() != null)
            .map(f -> SqlTrees.table(f.tbl_name(), f.NAME()))
            .collect(Collectors.toList());
    }

    public static Optional<Table> getTable(OBParser.Tbl_nameContext ctx) {
        return Optional.of(SqlTrees.table(ctx, null));
    }
}
