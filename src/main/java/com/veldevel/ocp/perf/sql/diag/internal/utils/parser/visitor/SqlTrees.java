package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.visitor;

import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Column;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Condition;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Operator;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Table;
import com.veldevel.sqlparser.mysql.sql.OBParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Tree reading shared by the MySQL and Oracle visitors: both grammars have the same rules, only
 * their generated context classes differ.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SqlTrees {
    /**
     * The two grammars generate distinct context classes, so each mode needs its own set of types.
     */
    public static final SqlTrees MYSQL = new SqlTrees(OBParser.Column_refContext.class,
        OBParser.LiteralContext.class, OBParser.Select_stmtContext.class, OBParser.NotContext.class);
    public static final SqlTrees ORACLE = new SqlTrees(
        com.veldevel.sqlparser.oracle.sql.OBParser.Column_refContext.class,
        com.veldevel.sqlparser.oracle.sql.OBParser.LiteralContext.class,
        com.veldevel.sqlparser.oracle.sql.OBParser.Select_stmtContext.class,
        com.veldevel.sqlparser.oracle.sql.OBParser.NotContext.class);

    private final Class<? extends ParseTree> columnRef;
    private final Class<?> literal;
    private final Class<?> query;
    private final Class<?> not;

    /**
     * Nodes of the given types anywhere in the tree, in pre-order.
     */
    public static List<ParseTree> findAll(ParseTree t, Class<?>... types) {
        List<ParseTree> out = new ArrayList<>();
        // No stop type is passed, so unlike find this also searches nested queries.
        walk(t, Arrays.asList(types), null, out);
        return out;
    }

    /**
     * Nodes of the type in pre-order, without entering a query nested below t.
     */
    public <T> List<T> find(ParseTree t, Class<T> type) {
        List<ParseTree> out = new ArrayList<>();
        // t itself is searched even when it is a query; only query nodes below it are neither
        // collected nor entered.
        walk(t, Collections.singletonList(type), query, out);
        return out.stream().map(type::cast).collect(Collectors.toList());
    }

    private static void walk(ParseTree t, List<Class<?>> types, Class<?> stop, List<ParseTree> out) {
        // A node is added before its children, giving pre-order, and a match is still descended
        // into, so nested matches follow it.
        if (types.stream().anyMatch(c -> c.isInstance(t))) {
            out.add(t);
        }
        for (int i = 0; i < t.getChildCount(); i++) {
            if (stop == null || !stop.isInstance(t.getChild(i))) {
                walk(t.getChild(i), types, stop, out);
            }
        }
    }

    /**
     * The table of a tbl_name (db.name or name) with its alias, as written.
     */
    public static Table table(ParseTree name, ParseTree alias) {
        // With db.name the first child is the database and the last is the table, while a single
        // child gives a null dbName. Quotes and backticks stay in the text.
        int n = name.getChildCount();
        return Table.builder().dbName(n > 1 ? name.getChild(0).getText() : null)
            .tableName(name.getChild(n - 1).getText()).alias(alias == null ? null : alias.getText()).build();
    }

    /**
     * Every column the tree names, "*" included, outside nested queries.
     */
    public List<Column> columns(ParseTree t) {
        return find(t, columnRef).stream().map(SqlTrees::toColumn).collect(Collectors.toList());
    }

    /**
     * The column when the tree is a bare column reference, else null.
     */
    public Column column(ParseTree t) {
        // "(a)" has three children, so it is not unwrapped and is not a bare column.
        ParseTree u = unwrap(t);
        return columnRef.isInstance(u) ? toColumn(u) : null;
    }

    /**
     * Select alias to column, for the select items that are a bare column.
     */
    public Map<String, Column> aliases(ParserRuleContext selectExprList) {
        Map<String, Column> map = new HashMap<>();
        // Example: "a AS x" or "a x" maps x to a, taking the last child as the alias. A lone "a"
        // has one child and is skipped.
        for (ParserRuleContext item : selectExprList.getRuleContexts(ParserRuleContext.class)) {
            Column c = column(item.getChild(0));
            if (item.getChildCount() > 1 && c != null) {
                // A later item with the same alias replaces the earlier one.
                map.put(item.getChild(item.getChildCount() - 1).getText(), c);
            }
        }
        return map;
    }

    /**
     * Columns of ORDER BY or GROUP BY items in order, a bare name that is a select alias resolved.
     */
    public List<Column> keyColumns(List<? extends ParseTree> items, Map<String, Column> aliases) {
        List<Column> out = new ArrayList<>();
        for (ParseTree item : items) {
            // Example: with "SELECT b AS x ... ORDER BY x", item x gives column b. An item that is
            // not a bare column adds every column it names.
            Column c = column(item);
            if (c == null) {
                out.addAll(columns(item));
            } else {
                // The text of "t.x" is "t.x", so a qualified name never matches an alias.
                out.add(aliases.getOrDefault(unwrap(item).getText(), c));
            }
        }
        return out;
    }

    public boolean allColumns(List<? extends ParseTree> items) {
        // True for an empty list.
        return items.stream().allMatch(i -> column(i) != null);
    }

    /**
     * The condition of one leaf (bool_pri or predicate) of the WHERE tree: column op literals, or
     * literal op column for a comparison, keeps op; anything else is OTHER with its columns.
     */
    public Condition condition(ParserRuleContext leaf, Operator op) {
        // NOT is a rule child that would shift the operands. Dropping it keeps operand 0 on the
        // left side.
        List<ParseTree> operands = leaf.getRuleContexts(ParserRuleContext.class).stream()
            .filter(c -> !not.isInstance(c)).collect(Collectors.toList());
        // The leaf needs at least one rule child, else get(0) throws IndexOutOfBoundsException.
        Column column = column(operands.get(0));
        List<ParseTree> others = operands.subList(1, operands.size());
        Operator mirrored = mirror(op);
        // Sides are swapped only for a comparison with one other operand, so "5 < a" becomes "a >
        // 5". IN and BETWEEN mirror to null and stay as written.
        if (column == null && others.size() == 1 && mirrored != null) {
            column = column(others.get(0));
            others = operands.subList(0, 1);
            op = mirrored;
        }
        // Column against column fails this test and becomes OTHER. A NULL literal puts null into
        // values.
        if (column != null && others.stream().allMatch(o -> literal.isInstance(unwrap(o)))) {
            return Condition.builder().column(column).columns(Collections.singletonList(column)).operator(op)
                .values(others.stream().map(o -> value(unwrap(o).getText())).collect(Collectors.toList())).build();
        }
        // OTHER has no single column and no values, only the columns the leaf names outside nested
        // queries.
        return Condition.builder().columns(columns(leaf)).operator(Operator.OTHER).build();
    }

    private static Operator mirror(Operator op) {
        // Equality and inequality read the same either way. Null tells the caller not to swap
        // sides.
        return switch (op) {
            case COMP_LT -> Operator.COMP_GT;
            case COMP_LE -> Operator.COMP_GE;
            case COMP_GT -> Operator.COMP_LT;
            case COMP_GE -> Operator.COMP_LE;
            case COMP_EQ, COMP_NSEQ, COMP_NE -> op;
            default -> null;
        };
    }

    private static Object value(String text) {
        // Outer quotes are removed and '' becomes ', so 'it''s' gives it's.
        if (text.startsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        if ("null".equalsIgnoreCase(text)) {
            return null;
        }
        // A bind marker stays the string "?". Anything else is parsed as BigDecimal, such as -2.5
        // or 1e3, and text that is not a number throws NumberFormatException.
        return "?".equals(text) ? text : new BigDecimal(text);
    }

    private static ParseTree unwrap(ParseTree t) {
        // Descends only through a single rule child, so a node whose one child is a token stops
        // here.
        while (t.getChildCount() == 1 && t.getChild(0) instanceof ParserRuleContext) {
            t = t.getChild(0);
        }
        return t;
    }

    private static Column toColumn(ParseTree ref) {
        // The table alias sits two children before the column name. For "t.a" (n=3) the alias is
        // t, for "db.t.a" (n=5) it is also t, and "t.*" gives column "*".
        int n = ref.getChildCount();
        return Column.builder().columnName(ref.getChild(n - 1).getText())
            .tableAlias(n > 1 ? ref.getChild(n - 3).getText() : null).build();
    }
}
