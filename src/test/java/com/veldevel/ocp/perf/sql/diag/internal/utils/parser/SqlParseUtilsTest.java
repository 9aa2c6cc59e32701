/*
 * Checks what parseForIndexAdvisor extracts from MySQL and Oracle statements. Each statement,
 * subquery or union branch becomes its own result holding the type, tables, selected columns,
 * order-by columns and conditions. Conditions are sorted into equal, range and other lists. A
 * rejected statement is reported through isParseFailed. The helpers render a condition as
 * operator, column names and values, and a table as database.table alias with null for missing
 * parts.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Column;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Condition;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.QueryCondition;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Table;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SqlParseUtilsTest {

    private static List<SqlStatementParseResult> parse(String sql, TenantMode mode) {
        return SqlParseUtils.parseForIndexAdvisor(sql, mode).getStatementParseResults();
    }

    private static List<String> names(List<Column> columns) {
        return columns.stream().map(Column::getColumnName).collect(Collectors.toList());
    }

    private static List<String> describe(List<Condition> conditions) {
        return conditions.stream().map(c -> c.getOperator() + " " + names(c.getColumns()) + " " + c.getValues())
            .collect(Collectors.toList());
    }

    private static String table(SqlStatementParseResult s) {
        Table t = s.getTables().get(0);
        return t.getDbName() + "." + t.getTableName() + " " + t.getAlias();
    }

    @Test
    void parseMysql() {
        // The prefix t. is dropped from t.a and 5 < b is turned around into b > 5. The OR group
        // becomes one OTHER condition over c and d with null values, and t.* shows up as *.
        SqlStatementParseResult s = parse("select a, b as x, t.* from db1.t1 t where t.a = 1 and 5 < b "
            + "and (c = 1 or d = 2) order by x desc, a desc", TenantMode.MYSQL).get(0);
        assertEquals(SqlType.SELECT, s.getType());
        assertEquals("db1.t1 t", table(s));
        assertEquals(List.of("a", "b", "*"), names(s.getSelect().getColumns()));
        assertEquals(List.of("COMP_EQ [a] [1]"), describe(s.getCondition().getEqualConditions()));
        assertEquals(List.of("COMP_GT [b] [5]"), describe(s.getCondition().getRangeConditions()));
        assertEquals(List.of("OTHER [c, d] null"), describe(s.getCondition().getOtherConditions()));
        // The literal 1 is kept as a number, not as text.
        assertInstanceOf(Number.class, s.getCondition().getEqualConditions().get(0).getValues().get(0));
        // ORDER BY x resolves the alias to b. Both keys here are DESC and the sort is expected to
        // be eliminable, while parseOracle mixes ascending and DESC and expects false.
        assertEquals(List.of("b", "a"), names(s.getOrderBy().getColumns()));
        assertTrue(s.getOrderBy().isEliminateSort());

        // The trailing semicolon is accepted and the placeholder stays as the value ?.
        s = parse("UPDATE t1 SET a = a + 1 WHERE id = ?;", TenantMode.MYSQL).get(0);
        assertEquals(SqlType.UPDATE, s.getType());
        assertEquals("null.t1 null", table(s));
        assertEquals(List.of("COMP_EQ [id] [?]"), describe(s.getCondition().getEqualConditions()));

        // Backquotes are stripped, and IN lands among the equal conditions with values 1 and x.
        s = parse("delete from `t1` where `id` in (1, 'x')", TenantMode.MYSQL).get(0);
        assertEquals(SqlType.DELETE, s.getType());
        assertEquals(List.of("IN [id] [1, x]"), describe(s.getCondition().getEqualConditions()));

        // The subquery yields a second result for t2 after the outer one for t1.
        List<SqlStatementParseResult> list =
            parse("select a from t1 where b in (select b from t2 where c = 1)", TenantMode.MYSQL);
        assertEquals(List.of("null.t1 null", "null.t2 null"),
            list.stream().map(SqlParseUtilsTest::table).collect(Collectors.toList()));
        // A select with no column list comes back flagged as failed instead of throwing.
        assertTrue(SqlParseUtils.parseForIndexAdvisor("select from t1", TenantMode.MYSQL).isParseFailed());
    }

    @Test
    void parseOracle() {
        // bb is an alias without AS and resolves to b in ORDER BY; REGEXP_LIKE becomes an other
        // condition holding its pattern.
        SqlStatementParseResult s = parse("SELECT a, b bb FROM s.t1 t WHERE t.a = 1 AND b >= 2 "
            + "AND REGEXP_LIKE(c, '^x') ORDER BY bb, a DESC", TenantMode.ORACLE).get(0);
        assertEquals("s.t1 t", table(s));
        assertEquals(List.of("COMP_EQ [a] [1]"), describe(s.getCondition().getEqualConditions()));
        assertEquals(List.of("COMP_GE [b] [2]"), describe(s.getCondition().getRangeConditions()));
        assertEquals(List.of("REGEXP [c] [^x]"), describe(s.getCondition().getOtherConditions()));
        assertEquals(List.of("b", "a"), names(s.getOrderBy().getColumns()));
        assertFalse(s.getOrderBy().isEliminateSort());

        s = parse("update s.t1 set a = 1 where b = 2", TenantMode.ORACLE).get(0);
        assertEquals(SqlType.UPDATE, s.getType());
        assertEquals("s.t1 null", table(s));
        assertEquals(List.of("COMP_EQ [b] [2]"), describe(s.getCondition().getEqualConditions()));

        s = parse("delete from t1 where a between 1 and 5", TenantMode.ORACLE).get(0);
        assertEquals(SqlType.DELETE, s.getType());
        assertEquals("null.t1 null", table(s));
        // BETWEEN is a range condition holding both bounds.
        assertEquals(List.of("BETWEEN [a] [1, 5]"), describe(s.getCondition().getRangeConditions()));

        // Each branch of UNION ALL gives its own result.
        assertEquals(2, parse("select a from t1 union all select a from t2", TenantMode.ORACLE).size());
        // The <=> operator is rejected in Oracle mode.
        assertTrue(SqlParseUtils.parseForIndexAdvisor("select a from t where a <=> 1", TenantMode.ORACLE)
            .isParseFailed());
    }

    @Test
    void isNotNullGoesWithTheOtherConditionsOfItsColumn() {
        // IS NOT NULL follows its column: it goes ahead of a's range or equality condition in that
        // list. Only when a has no other condition does it go to the other list.
        QueryCondition c = parse("select a from t where a is not null and a > 1", TenantMode.MYSQL).get(0)
            .getCondition();
        assertEquals(List.of("IS_NOT [a] []", "COMP_GT [a] [1]"), describe(c.getRangeConditions()));

        c = parse("select a from t where a is not null and a = 1", TenantMode.MYSQL).get(0).getCondition();
        assertEquals(List.of("IS_NOT [a] []", "COMP_EQ [a] [1]"), describe(c.getEqualConditions()));

        c = parse("select a from t where a is not null", TenantMode.MYSQL).get(0).getCondition();
        assertEquals(List.of("IS_NOT [a] []"), describe(c.getOtherConditions()));
        assertTrue(c.getEqualConditions().isEmpty());
    }
}
