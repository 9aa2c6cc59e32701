/*
 * Turns SQL text into per-statement summaries of tables, condition, select columns, ordering and
 * grouping. The entry point builds a SqlParseContext, which chooses the same dialect as the parse
 * path that follows. That path uses the dialect's sub-query visitor to split the root tree into
 * statement nodes. It then maps each node to a SqlStatementParseResult with that dialect's table,
 * column, order, group and condition visitors. Both paths share a shape: SELECTs are limited to
 * one plain table, and UPDATE and DELETE are handled separately. Any exception turns the whole
 * result into parseFailed with no statement list. The class holds no state.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser;

import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Column;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Select;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Table;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.mysql.ConditionVisitor;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.mysql.GroupByVisitor;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.mysql.OrderByVisitor;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.mysql.SelectColumnVisitor;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.mysql.SubQueryVisitor;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.mysql.TableVisitor;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.oracle.OracleConditionVisitor;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.oracle.OracleGroupByVisitor;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.oracle.OracleSelectColumnVisitor;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.oracle.OracleSubQueryVisitor;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.oracle.OracleTableVisitor;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor.oracle.OrderByVisitorOracle;
import com.veldevel.sqlparser.mysql.sql.OBParser;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.antlr.v4.runtime.RuleContext;
import org.antlr.v4.runtime.tree.ParseTree;

@Slf4j
public class SqlParseUtils {
    public static final String STAR = "*";

    /**
     * Dispatches on tenant mode exactly as SqlParseContext does, so each path only ever walks a
     * tree built by its own dialect's parser; a null mode goes to MySQL.
     */
    public static SqlParseResult parseForIndexAdvisor(String sqlTex, TenantMode mode) {
        if (TenantMode.ORACLE.equals(mode)) {
            return parseOracle(new SqlParseContext(sqlTex, mode));
        }
        return parseMysql(new SqlParseContext(sqlTex, mode));
    }

    private static SqlParseResult parseMysql(SqlParseContext context) {
        SqlParseResult.SqlParseResultBuilder builder = SqlParseResult.builder();
        // Text that did not parse returns parseFailed true with no statement list, and no visitor
        // runs.
        if (context.isParseFailed()) {
            return builder.parseFailed(true).build();
        }
        try {
            // Each element is a statement node. The ParseTree overload maps it and returns null
            // for node kinds it does not handle, so this list can contain null entries.
            List<ParseTree> stms = SubQueryVisitor.parseSubQuery(context.getRootStatement());
            List<SqlStatementParseResult> list =
                stms.stream().map(SqlParseUtils::parseMysql).collect(Collectors.toList());
            builder.statementParseResults(list);
        } catch (Exception e) {
            log.warn("Error in parsing:{}", context, e);
            builder.parseFailed(true);
        }
        return builder.build();
    }

    /**
     * Oracle path; like the MySQL path, an error in any visitor marks the whole text as failed.
     */
    private static SqlParseResult parseOracle(SqlParseContext context) {
        SqlParseResult.SqlParseResultBuilder builder = SqlParseResult.builder();
        if (context.isParseFailed()) {
            return builder.parseFailed(true).build();
        }
        try {
            List<ParseTree> stms = OracleSubQueryVisitor.parseSubQuery(context.getRootStatement());
            List<SqlStatementParseResult> list =
                stms.stream().map(SqlParseUtils::parseOracle).collect(Collectors.toList());
            builder.statementParseResults(list);
        } catch (Exception e) {
            log.warn("Error in parsing:{}", context, e);
            builder.parseFailed(true);
        }
        return builder.build();
    }


    /**
     * Maps one MySQL statement node. SELECT, UPDATE and DELETE each set the type and tables, and
     * store in expr the one expression later given to ConditionVisitor. Any other node kind
     * returns null.
     */
    private static SqlStatementParseResult parseMysql(ParseTree s) {
        SqlStatementParseResult.SqlStatementParseResultBuilder builder = SqlStatementParseResult.builder();
        OBParser.ExprContext expr = null;

        if (s instanceof OBParser.Simple_selectContext) {
            builder.type(SqlType.SELECT);
            OBParser.Simple_selectContext ctx = (OBParser.Simple_selectContext) s;
            // A SELECT is analysed only when its from list has exactly one table_reference and
            // that reference is not a joined_table. For example, two references, or no from list,
            // return supported false with only the type set, so columns, tables and condition are
            // all skipped.
            if (ctx.from_list() == null
                || ctx.from_list().table_references() == null
                || ctx.from_list().table_references().table_reference().size() >= 2
                || ctx.from_list().table_references().table_reference(0).joined_table() != null) {
                return builder.supported(false).build();
            }

            // One expression becomes the condition source. With none, or with several (which are
            // only logged), expr stays null.
            if (ctx.expr().size() == 1) {
                expr = ctx.expr().get(0);
            } else if (ctx.expr().size() == 0) {
                expr = null;
            } else {
                log.warn("MultiExpr exists:{}",
                    ctx.expr().stream().map(RuleContext::getText).collect(Collectors.toList()));
            }

            builder.select(SelectColumnVisitor.parseSelect(ctx.select_expr_list()));

            List<Table> tables = TableVisitor.parseTables(ctx.from_list().table_references());
            builder.tables(tables);

            // The alias map is built from the select list and passed to OrderByVisitor so ORDER BY
            // items can resolve aliases; GROUP BY gets no map on this path.
            Map<String, Column> columnAliasMap = SelectColumnVisitor.getColumnAliasMap(ctx.select_expr_list());
            builder.columnAliasMap(columnAliasMap);

            OrderByVisitor.parseOrderBy(ctx, columnAliasMap).ifPresent(builder::orderBy);

            GroupByVisitor.parseGroupBy(ctx).ifPresent(builder::groupBy);
        } else if (s instanceof OBParser.Update_stmtContext) {
            builder.type(SqlType.UPDATE);
            OBParser.Update_stmtContext ctx = (OBParser.Update_stmtContext) s;
            // expr is taken before the table check, but the early return below skips condition
            // parsing, so a rejected UPDATE carries no condition.
            expr = ctx.expr();
            if (ctx.table_references() == null || ctx.table_references().table_reference().size() >= 2) {
                return builder.supported(false).build();
            }
            builder.tables(TableVisitor.parseTables(ctx.table_references()));
        } else if (s instanceof OBParser.Delete_stmtContext) {
            builder.type(SqlType.DELETE);
            expr = ((OBParser.Delete_stmtContext) s).expr();
            // If getTable finds nothing, tables stays null rather than an empty list.
            TableVisitor.getTable(((OBParser.Delete_stmtContext) s).tbl_name())
                .ifPresent(t -> builder.tables(Collections.singletonList(t)));
        } else {
            return null;
        }
        // Reached only by SELECT, UPDATE or DELETE nodes that were not returned early as
        // unsupported.
        ConditionVisitor.parseQueryCondition(expr).ifPresent(builder::condition);

        return builder.build();
    }

    /**
     * Oracle counterpart. Other node types give an empty result (supported true, no type) instead
     * of null.
     */
    private static SqlStatementParseResult parseOracle(ParseTree s) {
        SqlStatementParseResult.SqlStatementParseResultBuilder builder = SqlStatementParseResult.builder();
        com.veldevel.sqlparser.oracle.sql.OBParser.ExprContext expr = null;
        if (s instanceof com.veldevel.sqlparser.oracle.sql.OBParser.Simple_selectContext) {
            builder.type(SqlType.SELECT);
            com.veldevel.sqlparser.oracle.sql.OBParser.Simple_selectContext ctx =
                (com.veldevel.sqlparser.oracle.sql.OBParser.Simple_selectContext) s;
            if (ctx.from_list() == null
                || ctx.from_list().table_references() == null
                || ctx.from_list().table_references().table_reference().size() >= 2
                || ctx.from_list().table_references().table_reference(0).joined_table() != null) {
                return builder.supported(false).build();
            }

            if (ctx.expr().size() == 1) {
                expr = ctx.expr().get(0);
            } else if (ctx.expr().size() == 0) {
                expr = null;
            } else {
                log.warn("MultiExpr exists:{}",
                    ctx.expr().stream().map(RuleContext::getText).collect(Collectors.toList()));
            }

            // The Oracle column visitor yields only the columns, so the Select is wrapped around
            // them here.
            builder.select(
                Select.builder().columns(OracleSelectColumnVisitor.parseColumns(ctx.select_expr_list())).build());

            // Tables are read from the whole from_list rather than from its table_references.
            builder.tables(OracleTableVisitor.parseTable(ctx.from_list()));

            Map<String, Column> columnAliasMap = OracleSelectColumnVisitor.getColumnAliasMap(ctx.select_expr_list());
            builder.columnAliasMap(columnAliasMap);

            OrderByVisitorOracle.parseOrderBy(ctx, columnAliasMap).ifPresent(builder::orderBy);

            // Unlike the MySQL path, GROUP BY parsing also receives the alias map.
            OracleGroupByVisitor.parseGroupBy(ctx, columnAliasMap).ifPresent(builder::groupBy);
        } else if (s instanceof com.veldevel.sqlparser.oracle.sql.OBParser.Update_stmtContext) {
            builder.type(SqlType.UPDATE);
            com.veldevel.sqlparser.oracle.sql.OBParser.Update_stmtContext ctx =
                (com.veldevel.sqlparser.oracle.sql.OBParser.Update_stmtContext) s;
            // Oracle UPDATE has no multi-table rejection: the table comes from dml_table_clause,
            // and tables stays null if none is found.
            expr = ctx.expr();
            OracleTableVisitor.parseTable(ctx.dml_table_clause())
                .ifPresent(t -> builder.tables(Collections.singletonList(t)));
        } else if (s instanceof com.veldevel.sqlparser.oracle.sql.OBParser.Delete_stmtContext) {
            builder.type(SqlType.DELETE);
            com.veldevel.sqlparser.oracle.sql.OBParser.Delete_stmtContext ctx =
                (com.veldevel.sqlparser.oracle.sql.OBParser.Delete_stmtContext) s;
            expr = ctx.expr();
            // A table_factor without tbl_name marks the result unsupported but does not return, so
            // table lookup and condition parsing still run.
            if (ctx.table_factor().tbl_name() == null) {
                builder.supported(false);
            }
            OracleTableVisitor.parseTableFromTblName(ctx.table_factor())
                .ifPresent(t -> builder.tables(Collections.singletonList(t)));
        }
        // Unmatched node kinds also reach this call, with expr still null.
        OracleConditionVisitor.parseQueryCondition(expr).ifPresent(builder::condition);
        return builder.build();
    }

}
