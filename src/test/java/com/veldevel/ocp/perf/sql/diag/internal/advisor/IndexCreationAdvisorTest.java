/*
 * Unit-tests IndexCreationAdvisor without a database, feeding it a schema map keyed first by
 * database and then by table name. Unless a test changes it, every column of T is bigint with
 * values 0 to 100 and 100 distinct values. The advise helper insists on exactly one candidate
 * index. The cases cover key order, range ranking, ORDER BY columns, duplicate detection and the
 * cut-back for very wide keys.
 */
package com.veldevel.ocp.perf.sql.diag.internal.advisor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.obsdk.operator.resource.model.IndexType;
import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;
import com.veldevel.ocp.obsdk.operator.sql.model.ObDataType;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.model.TableSchema;
import com.veldevel.ocp.perf.sql.tuning.model.IndexCreationAdvice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class IndexCreationAdvisorTest {
    private final IndexCreationAdvisor advisor = new IndexCreationAdvisor();

    private static TableSchema schema(List<TableIndex> indexes, String... columns) {
        return TableSchema.builder().dbName("DB").tableName("T").indexes(indexes)
            .columns(Arrays.stream(columns).map(c -> ObColumn.builder().name(c).dataType(new ObDataType("bigint"))
                .minValue("0").maxValue("100").ndvCount(100L).build()).collect(Collectors.toList()))
            .build();
    }

    private IndexCreationAdvisor.Index advise(String sql, TableSchema schema) {
        List<IndexCreationAdvisor.Index> list =
            advisor.advise("DB", sql, TenantMode.MYSQL, Map.of("DB", Map.of("T", schema)));
        assertEquals(1, list.size());
        return list.get(0);
    }

    @Test
    void equalityColumnsComeBeforeTheRangeColumn() {
        // A = 1 leads the semi-wide key though written second; the wide key appends the selected
        // C, and the unused D stays out.
        String sql = "SELECT C FROM T WHERE B > 5 AND A = 1";
        IndexCreationAdvisor.Index index = advise(sql, schema(List.of(), "A", "B", "C", "D"));
        assertEquals(List.of("A", "B"), index.getColumnNamesOfSemiWideIndex());
        assertEquals(List.of("A", "B", "C"), index.getColumnNamesOfWideIndex());
        assertFalse(index.isDuplicatedOfWideIndex());

        // An existing NORMAL index on A, B, C matches the wide key, so the key is flagged as a
        // duplicate.
        TableIndex existing = TableIndex.builder().tableName("T").indexName("IDX").indexType(IndexType.NORMAL)
            .columnNames(List.of("A", "B", "C")).build();
        index = advise(sql, schema(List.of(existing), "A", "B", "C", "D"));
        assertTrue(index.isDuplicatedOfWideIndex());
    }

    @Test
    void eachRangeColumnIsRatedByItsOwnBounds() {
        TableSchema schema = schema(List.of(), "A", "B", "C");
        // With A's maximum at 1000, A > 500 keeps (1000 − 500) / 1000 = 0.5 of A and B > 20 keeps
        // (100 − 20) / 100 = 0.8 of B, so the more selective A comes first.
        schema.getColumn("A").setMaxValue("1000");
        assertEquals(List.of("A", "B"),
            advise("SELECT C FROM T WHERE A > 500 AND B > 20", schema).getColumnNamesOfSemiWideIndex());
    }

    @Test
    void orderColumnThatIsAnEqualityColumnIsNotRepeated() {
        // A is already the equality column, so ORDER BY B, A adds only B; 1 is B's position in the
        // wide key.
        IndexCreationAdvisor.Index index = advise("SELECT C FROM T WHERE A = 1 ORDER BY B, A",
            schema(List.of(), "A", "B", "C"));
        assertEquals(List.of("A", "B", "C"), index.getColumnNamesOfWideIndex());
        assertEquals(1, index.getEndIdxOfOrderColumn());
    }

    @Test
    void wideIndexOverEightColumnsFallsBackToSemiWide() {
        // WHERE gives A and B and the select list gives C through J, a ten-column wide key; past
        // eight columns the advice keeps only the semi-wide A, B.
        IndexCreationAdvisor.Index index = advise("SELECT C, D, E, F, G, H, I, J FROM T WHERE A = 1 AND B > 2",
            schema(List.of(), "A", "B", "C", "D", "E", "F", "G", "H", "I", "J"));
        assertEquals(10, index.getColumnsOfWideIndex().size());

        IndexCreationAdvice advice = advisor.mapToIndexCreationAdvice(index, new SqlInfo());
        assertEquals(List.of("A", "B"),
            advice.getColumns().stream().map(IndexCreationAdvice.IndexColumn::getName).collect(Collectors.toList()));
    }
}
