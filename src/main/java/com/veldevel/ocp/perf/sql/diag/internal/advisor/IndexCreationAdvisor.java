/*
 * Suggests new indexes for single-table statements by parsing the SQL text and sorting one table's
 * columns into roles. The roles are equality filters, the range filter with the lowest filter
 * rate, other filter columns, an ORDER BY or GROUP BY whose sort could be avoided, and columns
 * that would cover the read. The context-taking advise loads schemas, and the other overloads
 * narrow text to statement to table to one Index. buildIndex must lay out the semi-wide and wide
 * column lists before checkDuplication compares them with existing indexes. Surviving candidates
 * become IndexCreationAdvice, and needTuning picks statements by type and average cost.
 */
package com.veldevel.ocp.perf.sql.diag.internal.advisor;

import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.obsdk.operator.resource.model.IndexType;
import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;
import com.veldevel.ocp.perf.sql.SqlStatContextService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.diag.internal.constant.SqlAdviceConstant;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.SqlParseResult;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.SqlParseUtils;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.SqlStatementParseResult;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Column;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Condition;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.GroupBy;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Operator;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Order;
import com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model.Table;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.model.TableSchema;
import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;
import com.veldevel.ocp.perf.sql.tuning.model.IndexCreationAdvice;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class IndexCreationAdvisor extends AbstractSqlTuningAdvisor {

    /**
     * Statement types needTuning accepts; a statement of any other SqlType is rejected there.
     */
    private static final Set<SqlType> SUPPORT_SQL_TYPE_SET = new HashSet<>(
            Arrays.asList(SqlType.SELECT, SqlType.SELECT_FOR_UPDATE, SqlType.UPDATE, SqlType.DELETE));

    /**
     * Comparison operators that filterRateOfRangeCondition turns into bounds. BETWEEN is absent
     * because filterRate sends it to filterRateOfBetween, and conditions with any other operator
     * are ignored when computing the rate.
     */
    public static final Set<Operator> RANGE_OPERATORS =
            new HashSet<>(Arrays.asList(Operator.COMP_GE, Operator.COMP_GT, Operator.COMP_LT, Operator.COMP_LE));
    /**
     * Index types treated as unique in checkDuplication: when the candidate's equality columns
     * include every column of one of these, both the wide and semi-wide forms are marked
     * redundant.
     */
    public static final Set<IndexType> UNIQUE = new HashSet<>(
            Arrays.asList(IndexType.PRIMARY, IndexType.UNIQUE_GLOBAL, IndexType.UNIQUE_LOCAL));

    // A wide index with more columns than this is not advised; the semi-wide index is advised instead.
    private static final int MAX_INDEX_LENGTH = 8;

    /**
     * Source of table schemas, with the column statistics and existing indexes read later, used by
     * getTableSchemaMap.
     */
    @Autowired
    private SqlStatContextService contextService;

    /**
     * Supplies the average CPU-time and elapsed-time thresholds that needTuning compares against.
     */
    @Autowired
    private SqlStatProperties properties;

    public IndexCreationAdvisor() {
        super(AdviceType.INDEX_CREATION);
    }

    /**
     * Any exception from loading schemas, parsing or computing filter rates is caught below,
     * logged, and turned into an empty list instead of reaching the caller.
     */
    @Override
    public List<SqlAdvice> advise(SqlStatDataContext context, SqlInfo sqlInfo) {
        try {
            List<SqlStatUtils.PerfSqlStatTable> tableList = sqlInfo.getTableList();
            log.info("Begin to advice for context:{}, sql:{}, tables:{}", context, sqlInfo, tableList);
            if (CollectionUtils.isEmpty(tableList)) {
                log.info("Table list is empty,give up advising ");
                return Collections.emptyList();
            }
            // The match needs a space on each side, so ORDER BY does not trigger it. This check
            // reads the statement, while parsing below uses sqlText.
            if (StringUtils.containsIgnoreCase(sqlInfo.getStatement(), " OR ")) {
                log.info("SQL contains word 'OR' ,give up advising ");
                return Collections.emptyList();
            }
            // Databases whose id falls below the system database id derived from the version and
            // tenant, or whose lower-cased name is in the skip list, get no advice.
            long sysDbId = SqlStatUtils.getSysDbId(context.getObVersion(), context.getObTenantId());
            if (sqlInfo.dbId < sysDbId || SqlAdviceConstant.SKIP_DATABASES.contains(sqlInfo.dbName.toLowerCase())) {
                log.info("Skip database:{}, obDbId:{}, sysDbId:{}", sqlInfo.dbName, sqlInfo.dbId, sysDbId);
                return Collections.emptyList();
            }
            // Upper-cases the SQL text and the table entries in place, mutating the caller's
            // SqlInfo and table list. The parser then sees only upper-case names, which matches
            // the upper-cased schema-map keys.
            sqlInfo.sqlText = sqlInfo.sqlText.toUpperCase();
            tableList.forEach(t -> {
                if (StringUtils.isNotBlank(t.getDbName())) {
                    t.setDbName(t.getDbName().toUpperCase());
                }
                if (StringUtils.isNotBlank(t.getTableName())) {
                    t.setTableName(t.getTableName().toUpperCase());
                }
            });
            // Schemas are keyed by upper-cased database name, then table name. The audit's
            // database name is passed upper-cased so entries with a blank database name land under
            // a matching key.
            Map<String, Map<String, TableSchema>> schemaMap =
                    getTableSchemaMap(context, sqlInfo.dbName.toUpperCase(), tableList);

            List<Index> adviceResult =
                    advise(sqlInfo.dbName.toUpperCase(), sqlInfo.sqlText, context.mode, schemaMap);
            // Candidates mapped to null, meaning both forms are redundant, or to an empty column
            // list are dropped. distinct relies on IndexCreationAdvice equality to merge identical
            // advice produced by several statements.
            List<IndexCreationAdvice> res =
                    adviceResult.stream().map(i -> mapToIndexCreationAdvice(i, sqlInfo))
                            .filter(i -> i != null && CollectionUtils.isNotEmpty(i.getColumns()))
                            .collect(Collectors.toList());
            return res.stream().distinct().collect(Collectors.toList());
        } catch(Exception e) {
            log.error("Failed to advice for:{}-{}", context, sqlInfo, e);
            return Collections.emptyList();
        }
    }

    /**
     * Parses the text in the tenant's mode and gathers one candidate per qualifying table across
     * all parsed statements. A parse failure yields an empty list rather than an exception.
     */
    public List<Index> advise(String dbName, String sqlText, TenantMode mode,
            Map<String, Map<String, TableSchema>> tableMap) {
        log.info("advise for: dbName: {} sql: {}, tableMap:{}", dbName, sqlText, tableMap);
        SqlParseResult sqlParseResult = SqlParseUtils.parseForIndexAdvisor(sqlText, mode);
        if (sqlParseResult.isParseFailed()) {
            log.warn("Parse SQL failed: {}", sqlText);
            return Collections.emptyList();
        }

        log.debug("sql parse result: {}", sqlParseResult);
        List<Index> result =
                sqlParseResult.getStatementParseResults().stream()
                        .map(s -> advise(dbName, s, tableMap))
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
        log.debug("advice result: {}", result);
        // buildIndex has to run before checkDuplication, because the duplicate check reads the
        // column lists and boundary positions that buildIndex stores on each Index.
        result.forEach(this::buildIndex);
        result.forEach(this::checkDuplication);
        log.debug("final advice result: {}", result);
        return result;
    }

    /**
     * Only statements the parser marks as supported and that reference at most one table are
     * advised. A parse with no tables gives an empty list, and any join gives none.
     */
    public List<Index> advise(String dbName, SqlStatementParseResult parseResult, Map<String,
            Map<String, TableSchema>> tableMap) {
        if (CollectionUtils.size(parseResult.getTables()) < 2 && parseResult.isSupported()) {
            return parseResult.getTables().stream()
                    .map(table -> advise(dbName, table, parseResult, tableMap))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        } else {
            log.info("Index advice for Sql with Join is not supported");
            return Collections.emptyList();
        }
    }

    /**
     * Resolves the table's schema, then splits the select list and WHERE conditions into per-role
     * lists holding only this table's columns. A table written without a database prefix takes the
     * caller's database name, which also mutates the parsed Table. A missing schema gives an empty
     * result.
     */
    public Optional<Index> advise(String dbName, Table table, SqlStatementParseResult parseResult,
            Map<String, Map<String, TableSchema>> tableMap) {
        String dbKey = dbName;
        if (StringUtils.isNotBlank(table.getDbName())) {
            dbKey = table.getDbName();
        } else {
            table.setDbName(dbName);
        }
        // Both lookups use names as the parser returns them, so they hit only because the text and
        // the map keys were upper-cased beforehand.
        TableSchema tableSchema = tableMap.getOrDefault(dbKey, Collections.emptyMap())
                .get(table.getTableName());

        if (tableSchema == null) {
            log.warn("Can'f find table schema of:{}", table);
            return Optional.empty();
        }

        // filter selected columns
        List<Column> selectColumns = parseResult.getSelect() == null ? Collections.emptyList() :
                parseResult.getSelect().getColumns().stream()
                        .filter(c -> filterColumn(tableSchema, table, c))
                        .collect(Collectors.toList());

        // filter related conditions
        if (parseResult.getCondition() != null) {
            List<Condition> equalConditions = parseResult.getCondition().getEqualConditions()
                    .stream().filter(c -> filterColumn(tableSchema, table, c.getColumn()))
                    .collect(Collectors.toList());
            List<Condition> rangeConditions = parseResult.getCondition().getRangeConditions()
                    .stream().filter(c -> filterColumn(tableSchema, table, c.getColumn()))
                    .collect(Collectors.toList());
            // Screen columns come from conditions that are neither equality nor range; one such
            // condition can contribute several columns, which are flattened into one list.
            List<Column> screenColumns =
                    parseResult.getCondition().getOtherConditions().stream()
                            .map(Condition::getColumns)
                            .flatMap(Collection::stream)
                            .filter(c -> filterColumn(tableSchema, table, c))
                            .collect(Collectors.toList());
            return advise(tableSchema, table, equalConditions, rangeConditions, screenColumns,
                selectColumns, parseResult.getOrderBy(), parseResult.getGroupBy());
        }
        // Without a WHERE clause only the select list and ORDER BY or GROUP BY can shape the
        // candidate.
        return advise(tableSchema, table, Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), selectColumns, parseResult.getOrderBy(),
                parseResult.getGroupBy());
    }

    /**
     * Assigns columns to roles on a new Index, keeping equality columns in condition order. With
     * range conditions, the column with the lowest filter rate becomes the single range column and
     * the others become screen columns. ORDER BY and GROUP BY columns then only widen the
     * index-back set. Without range conditions, an eliminable ORDER BY, or failing that an
     * eliminable GROUP BY, whose columns all belong to this table becomes the order part.
     * Otherwise those columns join the index-back set.
     */
    public Optional<Index> advise(TableSchema tableSchema, Table table,
            List<Condition> equalConditions, List<Condition> rangeConditions,
            List<Column> otherColumns, List<Column> selectColumns, Order orderBy, GroupBy groupBy) {
        log.info("Advise for:{} with schema:{},eqCondition:{},rangeCondition:{},Other:{},"
                + "Select:{},order:{},group:{}", table.getTableName(), tableSchema, equalConditions,
                rangeConditions, otherColumns, selectColumns, orderBy, groupBy);
        boolean canEliminateIndexBack = true;
        Set<Column> columnsToEliminateIndexBack = new HashSet<>();
        // A star in the select list means every column is read, so the index-back set is left
        // empty and no later step adds to it.
        if (selectColumns.stream().anyMatch(c -> "*".equals(c.getColumnName()))) {
            canEliminateIndexBack = false;
        } else {
            columnsToEliminateIndexBack.addAll(selectColumns.stream()
                    .filter(c -> filterColumn(tableSchema, table, c)).collect(Collectors.toSet()));
        }
        Index index = new Index();
        index.setTable(tableSchema);
        List<Column> equalColumns =
                equalConditions.stream().map(Condition::getColumn).collect(Collectors.toList());
        index.setEqualColumns(equalColumns);

        Set<Column> screenColumns = new HashSet<>(otherColumns);

        if (CollectionUtils.isNotEmpty(rangeConditions)) {
            // For example, with X spanning 0 to 1000 under X > 100 AND X < 300 (rate 0.2), and Y
            // spanning 0 to 10 under Y > 1 (rate 0.9), X becomes the range column and Y a screen
            // column.
            Optional<Column> columnWithLowestFilterRate =
                    getColumnWithLowestFilterRate(tableSchema, rangeConditions);
            if (columnWithLowestFilterRate.isPresent()) {
                index.setFirstRangeColumn(columnWithLowestFilterRate.get());
                rangeConditions.stream().map(Condition::getColumn)
                        .filter(c -> !c.equals(columnWithLowestFilterRate.get()))
                        .forEach(screenColumns::add);
            }
            // With a range condition the sort is not eliminated; order/group columns only help avoid index-back
            if (canEliminateIndexBack && orderBy != null) {
                columnsToEliminateIndexBack.addAll(orderBy.getColumns().stream()
                        .filter(c -> filterColumn(tableSchema, table, c))
                        .collect(Collectors.toSet()));
            }
            if (canEliminateIndexBack && groupBy != null) {
                columnsToEliminateIndexBack.addAll(groupBy.getColumns().stream()
                        .filter(c -> filterColumn(tableSchema, table, c))
                        .collect(Collectors.toSet()));
            }
        } else {
            boolean eliminateOrder = false;
            // GROUP BY is tried only when there is no ORDER BY or its sort cannot be eliminated,
            // so at most one clause supplies the order part. A single column from another table
            // disqualifies the whole clause.
            if (orderBy != null && orderBy.isEliminateSort()) {
                boolean allBelongsToCurrentTable =
                        orderBy.getColumns().stream().allMatch(c -> filterColumn(tableSchema, table,
                                c));
                if (allBelongsToCurrentTable) {
                    eliminateOrder = true;
                    index.setColumnsToEliminateOrder(orderBy.getColumns());
                }
            } else if (groupBy != null && groupBy.isEliminateSort()) {
                boolean allBelongsToCurrentTable =
                        groupBy.getColumns().stream().allMatch(c -> filterColumn(tableSchema, table,
                                c));
                if (allBelongsToCurrentTable) {
                    eliminateOrder = true;
                    index.setColumnsToEliminateOrder(groupBy.getColumns());
                }
            }
            // When no order part was taken, the clause columns can still help cover the read,
            // except when the select list has a star.
            if (!eliminateOrder && canEliminateIndexBack) {
                if (orderBy != null) {
                    columnsToEliminateIndexBack.addAll(orderBy.getColumns().stream().filter(
                            c -> filterColumn(tableSchema, table, c)).collect(Collectors.toSet()));
                }
                if (groupBy != null) {
                    columnsToEliminateIndexBack.addAll(groupBy.getColumns().stream().filter(
                            c -> filterColumn(tableSchema, table, c)).collect(Collectors.toSet()));
                }
            }
        }
        screenColumns.addAll(otherColumns);
        index.setScreenColumnsInWhereClause(screenColumns);
        index.setColumnsToEliminateIndexBack(columnsToEliminateIndexBack);
        return Optional.of(index);
    }

    /**
     * Loads each referenced table's schema through the context service. An entry with a blank
     * database name is filed under the audit's database. A failed load leaves that table out of
     * the inner map, so the per-table advise later logs it and returns empty.
     */
    private Map<String, Map<String, TableSchema>> getTableSchemaMap(SqlStatDataContext context,
            String dbNameInSqlAudit, List<SqlStatUtils.PerfSqlStatTable> tableList) {
        Map<String, Map<String, TableSchema>> map = new HashMap<>();
        tableList.forEach(t -> {
            String dbName =
                    StringUtils.isNoneBlank(t.getDbName()) ? t.getDbName() : dbNameInSqlAudit;
            if (!map.containsKey(dbName)) {
                map.put(dbName, new HashMap<>());
            }
            TableSchema tableSchema = contextService.getTableSchema(context.clusterId,
                    context.tenantId, dbName, t.getTableName());
            if (tableSchema != null) {
                map.get(dbName).put(t.getTableName(), tableSchema);
            } else {
                log.info("Failed to get table schema of:{}-{}--{}--{}", context.clusterId,
                        context.tenantId, dbName, t.getTableName());
            }
        });
        return map;
    }

    /**
     * Chooses which column list to advise. The wide list is used when it has at most
     * MAX_INDEX_LENGTH columns and is not redundant; otherwise the semi-wide list is used, unless
     * that is redundant too, in which case null is returned and the caller drops it. For example,
     * a 10-column wide list with a 4-column semi-wide list yields the 4 columns.
     */
    public IndexCreationAdvice mapToIndexCreationAdvice(Index index, SqlInfo sqlInfo) {
        String dbName = index.getTable().getDbName();
        if (StringUtils.isBlank(dbName)) {
            dbName = sqlInfo.dbName;
        }
        IndexCreationAdvice advice = new IndexCreationAdvice();
        advice.setDbName(dbName);
        advice.setTable(index.getTable().getTableName());
        if (index.getColumnsOfWideIndex().size() > MAX_INDEX_LENGTH
                || index.isDuplicatedOfWideIndex()) {
            if (!index.isDuplicatedOfSemiWideIndex()) {

                List<IndexCreationAdvice.IndexColumn> columns = index.getColumnsOfSemiWideIndex().stream()
                        .map(c -> index.getTable().getColumn(c.getColumnName()))
                        .map(IndexCreationAdvice.IndexColumn::from).collect(Collectors.toList());
                advice.setColumns(columns);

            } else {
                return null;
            }
        } else {
            List<IndexCreationAdvice.IndexColumn> columns = index.getColumnsOfWideIndex().stream()
                    .map(c -> index.getTable().getColumn(c.getColumnName()))
                    .map(IndexCreationAdvice.IndexColumn::from).collect(Collectors.toList());
            advice.setColumns(columns);
        }
        return advice;
    }

    /**
     * Compares the candidate with the table's existing indexes and records redundancy in the two
     * flags; this method only ever sets flags, never clears them.
     */
    public void checkDuplication(Index index) {
        List<TableIndex> indexes = index.getTable().getIndexes();
        boolean duplicatedToUniqueKey = indexes.stream().anyMatch(idx -> {
            List<String> columnNames = idx.getColumnNames();
            List<String> eqColumnNamesOfCandidateIndex =
                    index.getEqualColumns().stream().map(Column::getColumnName)
                            .collect(Collectors.toList());
            // An existing unique index matches when every one of its column names appears among
            // the candidate's equality column names, compared with case. For example, a primary
            // key on ID makes any candidate with equality on ID redundant, whatever else it holds.
            if (UNIQUE.contains(idx.indexType) && CollectionUtils
                    .isNotEmpty(eqColumnNamesOfCandidateIndex)) {
                return eqColumnNamesOfCandidateIndex.containsAll(columnNames);
            }
            return false;
        });
        if (duplicatedToUniqueKey) {
            index.setDuplicatedOfSemiWideIndex(true);
            index.setDuplicatedOfWideIndex(true);
            return;
        }
        // When the index-back step added nothing, the two lists are the same, so one comparison
        // decides both flags.
        if (CollectionUtils.size(index.getColumnsOfSemiWideIndex()) == CollectionUtils
                .size(index.getColumnsOfWideIndex())) {
            boolean duplicated = indexes.stream().anyMatch(idx -> {
                List<String> columnNames = idx.getColumnNames();
                // Existing indexes shorter than the candidate list are skipped. This also keeps
                // the subList and get calls in duplicated within bounds, since every boundary
                // position lies inside the candidate list.
                if (columnNames.size() < CollectionUtils.size(index.getColumnsOfSemiWideIndex())) {
                    return false;
                }
                return duplicated(idx, index.getEndIdxOfEqualColumn(),
                        index.getEndIdxOfFirstRangeColumn(), index.getEndIdxOfOrderColumn(),
                        index.getColumnsOfSemiWideIndex(), index.getColumnsToEliminateOrder());

            });
            if (duplicated) {
                index.setDuplicatedOfSemiWideIndex(true);
                index.setDuplicatedOfWideIndex(true);
            }
        } else {
            // The lists differ here, so each is checked on its own. A redundant wide list marks
            // both forms, while a redundant semi-wide list marks only itself and leaves the wide
            // list eligible.
            boolean wideIndexDuplicated = indexes.stream().anyMatch(idx -> {
                List<String> columnNames = idx.getColumnNames();
                if (columnNames.size() < CollectionUtils.size(index.getColumnsOfWideIndex())) {
                    return false;
                }
                return duplicated(idx, index.getEndIdxOfEqualColumn(),
                        index.getEndIdxOfFirstRangeColumn(), index.getEndIdxOfOrderColumn(),
                        index.getColumnsOfWideIndex(), index.getColumnsToEliminateOrder());

            });
            if (wideIndexDuplicated) {
                index.setDuplicatedOfSemiWideIndex(true);
                index.setDuplicatedOfWideIndex(true);
            }
            boolean semiWideIndexDuplicated = indexes.stream().anyMatch(idx -> {
                List<String> columnNames = idx.getColumnNames();
                if (columnNames.size() < CollectionUtils
                        .size(index.getColumnNamesOfSemiWideIndex())) {
                    return false;
                }
                return duplicated(idx, index.getEndIdxOfEqualColumn(),
                        index.getEndIdxOfFirstRangeColumn(), index.getEndIdxOfOrderColumn(),
                        index.getColumnsOfSemiWideIndex(), index.getColumnsToEliminateOrder());

            });
            if (semiWideIndexDuplicated) {
                index.setDuplicatedOfSemiWideIndex(true);
            }
        }
    }

    /**
     * Tests whether an existing index already serves the candidate list, part by part in layout
     * order. The equality prefix must hold the same names in any order, and the range column must
     * sit at the same position, ignoring case. Order columns must appear in the existing prefix at
     * non-decreasing positions. Every candidate column after the last positioned part must appear
     * somewhere in the existing index.
     */
    public boolean duplicated(TableIndex idx, Integer endIdxOfEqualColumn,
            Integer endIdxOfFirstRangeColumn, Integer endIdxOfOrderColumn,
            List<Column> columnsOfIndex, List<Column> orderColumns) {
        if (endIdxOfEqualColumn != null) {
            // Compares the prefixes as sets, so candidate (A,B,C) with two equality columns
            // matches existing (B,A,D) at this step; names are compared with case.
            Set<String> columnNames1 = columnsOfIndex.subList(0, endIdxOfEqualColumn + 1).stream()
                    .map(Column::getColumnName).collect(Collectors.toSet());
            Set<String> columnNames2 = new HashSet<>(
                    idx.getColumnNames().subList(0, endIdxOfEqualColumn + 1));
            if (!columnNames1.equals(columnNames2)) {
                return false;
            }
        }
        if (endIdxOfFirstRangeColumn != null
                && !idx.getColumnNames().get(endIdxOfFirstRangeColumn)
                        .equalsIgnoreCase(columnsOfIndex.get(endIdxOfFirstRangeColumn)
                                .getColumnName())) {
            return false;
        }
        // indexOf gives -1 for a missing column, which is below the starting 0, so a missing order
        // column fails. For candidate (A,B,C) with A equal and B,C ordered, existing (A,C,B) fails
        // because C sits at 1 after B at 2, while (A,B,C,D) passes.
        if (endIdxOfOrderColumn != null) {
            List<String> prefix = idx.getColumnNames().subList(0, endIdxOfOrderColumn + 1);
            int startIdx = 0;
            for (Column orderColumn : orderColumns) {
                String name = orderColumn.getColumnName();
                int pos = prefix.indexOf(name);
                if (pos < startIdx) {
                    return false;
                }
                startIdx = pos;
            }
        }
        // The tail starts after the last positioned part, with order taking precedence over range
        // and range over equality; buildIndex never sets both an order end and a range end. With
        // no positioned part, the whole candidate only has to be contained.
        if (endIdxOfEqualColumn == null && endIdxOfFirstRangeColumn == null
                && endIdxOfOrderColumn == null) {
            return new HashSet<>(idx.getColumnNames()).containsAll(
                    columnsOfIndex.stream().map(Column::getColumnName).collect(Collectors.toSet()));
        } else if (endIdxOfOrderColumn != null) {
            return new HashSet<>(idx.getColumnNames()).containsAll(
                columnsOfIndex.subList(endIdxOfOrderColumn + 1, columnsOfIndex.size()).stream()
                        .map(Column::getColumnName).collect(Collectors.toSet()));
        } else if (endIdxOfFirstRangeColumn != null) {
            return new HashSet<>(idx.getColumnNames()).containsAll(
                    columnsOfIndex.subList(endIdxOfFirstRangeColumn + 1, columnsOfIndex.size())
                            .stream().map(Column::getColumnName).collect(Collectors.toSet()));
        } else {
            return new HashSet<>(idx.getColumnNames()).containsAll(
                    columnsOfIndex.subList(endIdxOfEqualColumn + 1, columnsOfIndex.size()).stream()
                            .map(Column::getColumnName).collect(Collectors.toSet()));
        }
    }

    /**
     * Lays out the candidate's columns as equality columns, then either the order columns or the
     * single range column, then screen columns, which together form the semi-wide list. Index-back
     * columns are then appended to form the wide list. Each column is added once, by
     * case-insensitive name, and primary key columns are never added as screen or index-back
     * columns. The end positions recorded are inclusive.
     */
    public void buildIndex(Index idx) {
        TableSchema table = idx.getTable();
        Optional<TableIndex> primaryKey = table.getIndexes().stream()
                .filter(c -> IndexType.PRIMARY.equals(c.getIndexType())).findAny();
        Set<String> primaryColumns = new HashSet<>();
        primaryKey.ifPresent(c -> primaryColumns.addAll(c.getColumnNames()));


        Set<Column> set = new HashSet<>();
        List<Column> columns = new ArrayList<>();
        // 1. equalColumns
        if (CollectionUtils.isNotEmpty(idx.getEqualColumns())) {
            for (Column column : idx.getEqualColumns()) {
                if (notContains(set, column)) {
                    columns.add(column);
                    set.add(column);
                }
            }
            // Inclusive position of the last equality column; it stays null when there are no
            // equality columns.
            idx.setEndIdxOfEqualColumn(columns.size() - 1);
        }
        if (idx.getFirstRangeColumn() == null) {
            // When the order clause begins with columns already fixed by equality, those columns
            // are moved to sit directly before the remaining order columns, so the order part
            // stays contiguous.
            if (CollectionUtils.isNotEmpty(idx.getColumnsToEliminateOrder())) {
                int i = 0;
                while (i < idx.getColumnsToEliminateOrder().size() && contains(set,
                        idx.getColumnsToEliminateOrder().get(i))) {
                    i++;
                }
                List<Column> intersectColumns = idx.getColumnsToEliminateOrder().subList(0, i);
                if (CollectionUtils.isNotEmpty(intersectColumns)) {
                    // The remaining equality columns are prepended one by one, which reverses
                    // their order. For equality (A,B,C) and order (C,D), the leading C is already
                    // present, so the list goes [C], [A,C], [B,A,C], and D is appended, giving
                    // (B,A,C,D).
                    List<Column> list = new ArrayList<>(intersectColumns);
                    for (Column c : columns) {
                        if (notContains(list, c)) {
                            list.add(0, c);
                        }
                    }
                    List<Column> otherColumns = idx.getColumnsToEliminateOrder()
                            .subList(i, idx.getColumnsToEliminateOrder().size());
                    otherColumns.forEach(c -> {
                        if (notContains(set, c)) {
                            list.add(c);
                            set.add(c);
                        }
                    });
                    columns = list;
                } else {
                    for (Column c : idx.getColumnsToEliminateOrder()) {
                        if (notContains(set, c)) {
                            columns.add(c);
                            set.add(c);
                        }
                    }
                }
                // The order part is counted back from the end; in the example above, size 4 minus
                // 2 order columns gives start 2 and end 3.
                idx.setStartIdxOfOrderColumn(columns.size() - idx.getColumnsToEliminateOrder().size());
                idx.setEndIdxOfOrderColumn(columns.size() - 1);
            }
        } else {
            // If the range column is already an equality column, nothing is added and the range
            // end position stays null.
            if (notContains(set, idx.getFirstRangeColumn())) {
                columns.add(idx.getFirstRangeColumn());
                set.add(idx.getFirstRangeColumn());
                idx.setEndIdxOfFirstRangeColumn(columns.size() - 1);
            }
        }

        if (CollectionUtils.isNotEmpty(idx.getScreenColumnsInWhereClause())) {
            for (Column column : idx.getScreenColumnsInWhereClause()) {
                if (notContains(set, column) && !primaryColumns.contains(column.getColumnName())) {
                    columns.add(column);
                    set.add(column);
                }
            }
        }
        // Copied so that appending index-back columns below leaves the semi-wide list unchanged.
        // Screen and index-back columns come from hash sets, so their order within the index
        // follows set iteration order.
        idx.setColumnsOfSemiWideIndex(new ArrayList<>(columns));

        if (CollectionUtils.isNotEmpty(idx.getColumnsToEliminateIndexBack())) {
            for (Column column : idx.getColumnsToEliminateIndexBack()) {
                if (notContains(set, column) && !primaryColumns.contains(column.getColumnName())) {
                    columns.add(column);
                    set.add(column);
                }
            }
        }
        idx.setColumnsOfWideIndex(new ArrayList<>(columns));
    }

    /**
     * Groups range conditions by column and picks the column with the smallest filter rate.
     * Non-numeric columns rate 1.0 and lose to any numeric column rated lower. On a tie, the first
     * column in the map's iteration order wins.
     */
    public Optional<Column> getColumnWithLowestFilterRate(TableSchema table,
            List<Condition> rangeConditions) {
        Map<Column, List<Condition>> map =
                rangeConditions.stream().collect(Collectors.groupingBy(Condition::getColumn));
        return map.keySet().stream().min(Comparator
                .comparingDouble(c -> filterRate(table, c, map.get(c))));
    }

    /**
     * The filter rate of a column: the proportion of the Selectable Range of the column.
     */
    public double filterRate(TableSchema table, Column column, List<Condition> rangeConditions) {
        // A column missing from the schema, or not numeric, has no usable value range and gets
        // 1.0, the worst rate.
        ObColumn obColumn = table.getColumn(column.getColumnName());
        if (obColumn == null || !obColumn.getDataType().isNumeric()) {
            return 1.0;
        }

        Map<Operator, List<Condition>> map = rangeConditions.stream()
                .collect(Collectors.groupingBy(Condition::getOperator));
        // When a BETWEEN is present, only the first one is used, and comparison conditions on the
        // same column are ignored.
        List<Condition> conditions = map.get(Operator.BETWEEN);
        if (CollectionUtils.isNotEmpty(conditions)) {
            return filterRateOfBetween(obColumn, conditions);
        } else {
            return filterRateOfRangeCondition(obColumn, rangeConditions);
        }
    }

    /**
     * Returns the share of the column's recorded min-to-max span that the BETWEEN bounds cover.
     * For a column from 0 to 100, BETWEEN 20 AND 70 gives (70 - 20) / 100 = 0.5, and BETWEEN 150
     * AND 200 gives a negative value clamped to 0. Non-numeric bounds, or a value count other than
     * two, give 1. A missing or non-numeric min or max makes parseDouble throw.
     */
    public double filterRateOfBetween(ObColumn obColumn, List<Condition> conditions) {
        List<Object> values = conditions.get(0).getValues();
        if (values.size() != 2) {
            return 1d;
        }
        if (values.get(0) instanceof Number && values.get(1) instanceof Number) {
            double leftValue = Double.parseDouble(values.get(0).toString());
            double rightValue = Double.parseDouble(values.get(1).toString());

            double maxColumnValue = Double.parseDouble(obColumn.getMaxValue());
            double minColumnValue = Double.parseDouble(obColumn.getMinValue());
            if (Double.compare(maxColumnValue, minColumnValue) < 0) {
                return 1d;
            }

            // A column holding a single value is either fully inside the bounds, rate 1, or
            // outside them, rate 0.
            if (Double.compare(maxColumnValue, minColumnValue) == 0) {
                if (Double.compare(maxColumnValue, leftValue) >= 0
                        && Double.compare(maxColumnValue, rightValue) <= 0) {
                    return 1d;
                } else {
                    return 0d;
                }
            }

            double filterRate = (Math.min(maxColumnValue, rightValue) - Math
                    .max(leftValue, minColumnValue)) / (maxColumnValue - minColumnValue);

            return filterRate < 0 ? 0 : filterRate;
        } else {
            return 1d;
        }

    }

    /**
     * Merges the comparison conditions into one interval, keeping the largest lower bound and the
     * smallest upper bound, and returns its share of the column's span. For a column from 0 to
     * 1000, X > 100 AND X < 300 gives 0.2, X > 100 alone gives 0.9, and an empty interval clamps
     * to 0. Conditions without a numeric first value are skipped. If none are usable, the bounds
     * stay at the double extremes and the rate works out to 1.
     */
    public static double filterRateOfRangeCondition(ObColumn column, List<Condition> conditions) {
        if (!column.getDataType().isNumeric()) {
            return 1d;
        }

        List<Condition> rangeConditions = conditions.stream()
                .filter(c -> RANGE_OPERATORS.contains(c.getOperator()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(rangeConditions)) {
            return 1d;
        }

        double left = -Double.MAX_VALUE;
        double right = Double.MAX_VALUE;
        for (Condition c : rangeConditions) {
            Operator operator = c.getOperator();
            if (c.getValues().isEmpty() || !(c.getValues().get(0) instanceof Number)) {
                continue;
            }
            double value = Double.parseDouble(c.getValues().get(0).toString());
            if (Operator.COMP_GT.equals(operator) || Operator.COMP_GE.equals(operator)) {
                left = Math.max(left, value);
            } else if (Operator.COMP_LT.equals(operator) || Operator.COMP_LE.equals(operator)) {
                right = Math.min(right, value);
            }
        }

        double maxValue = Double.parseDouble(column.getMaxValue());
        double minValue = Double.parseDouble(column.getMinValue());
        if (Double.compare(maxValue, minValue) == 0) { // we can't distinguish between GT or GE.
            // With min equal to max the span is zero, so the rate falls back to one over the
            // distinct-value count.
            return 1d / column.getNdvCount();
        }

        double selectivity =
                (Math.min(maxValue, right) - Math.max(left, minValue)) / (maxValue - minValue);
        return selectivity < 0 ? 0 : selectivity;
    }


    /**
     * Decides whether a parsed column belongs to the given table. A qualified column matches only
     * when its qualifier equals the table's alias exactly. An unqualified column matches when the
     * schema has a column of that name, or when it is a star.
     */
    public boolean filterColumn(TableSchema tableSchema, Table table, Column column) {
        if (column.getTableAlias() != null) {
            return StringUtils.equals(column.getTableAlias(), table.getAlias());
        } else {
            return tableSchema.getColumnNames().contains(column.getColumnName())
                    || "*".equalsIgnoreCase(column.getColumnName());
        }
    }

    /**
     * Selects statements for this advisor: a SELECT, SELECT FOR UPDATE, UPDATE or DELETE whose
     * average CPU time or average elapsed time is strictly above its configured threshold. A null
     * SqlInfo is never selected.
     */
    @Override
    public boolean needTuning(SqlAuditStatSummary statSummary, SqlInfo sqlInfo) {
        if (sqlInfo == null) {
            return false;
        }
        return SUPPORT_SQL_TYPE_SET.contains(sqlInfo.getSqlType()) && (statSummary.getAvgCpuTime() >
            properties.getCpuTimeMsThresholdForIndexAdvisor()
                || statSummary.getAvgElapsedTime() > properties
                        .getElapsedTimeMsThresholdForIndexAdvisor());
    }


    /**
     * Candidate index for one table, filled in stages. The role-assigning advise sets the role
     * lists, buildIndex sets the column lists and positions, and checkDuplication sets the two
     * flags. The semi-wide list serves the WHERE clause and any order part, and the wide list adds
     * columns that cover the read.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Index {
        public boolean global;
        public TableSchema table;
        /**
         * Set when an existing index or unique key already serves the wide list;
         * mapToIndexCreationAdvice then falls back to the semi-wide list.
         */
        public boolean duplicatedOfWideIndex;
        public boolean duplicatedOfSemiWideIndex;
        /**
         * Inclusive positions in the semi-wide and wide lists, which share the same prefix; null
         * when that part is absent.
         */
        public Integer endIdxOfEqualColumn;
        public Integer endIdxOfFirstRangeColumn;
        public Integer startIdxOfOrderColumn;
        public Integer endIdxOfOrderColumn;
        public List<Column> equalColumns;
        public Column firstRangeColumn;
        /**
         * Filter columns other than the equality columns and the chosen range column, including
         * any range columns that were not chosen.
         */
        public Set<Column> screenColumnsInWhereClause;
        /**
         * Select-list columns, plus ORDER BY or GROUP BY columns when they are not used as the
         * order part; empty when the select list has a star.
         */
        public Set<Column> columnsToEliminateIndexBack;
        /**
         * ORDER BY or GROUP BY columns whose sort the index is meant to remove; set only when
         * there is no range column.
         */
        public List<Column> columnsToEliminateOrder;
        /**
         * Equality, order or range, and screen columns in layout order; the wide list always
         * starts with exactly these.
         */
        public List<Column> columnsOfSemiWideIndex;
        public List<Column> columnsOfWideIndex;

        public List<String> getColumnNamesOfWideIndex() {
            return columnsOfWideIndex.stream().map(Column::getColumnName)
                    .collect(Collectors.toList());
        }

        public List<String> getColumnNamesOfSemiWideIndex() {
            return columnsOfSemiWideIndex.stream().map(Column::getColumnName)
                    .collect(Collectors.toList());

        }
    }

    /**
     * Matches first by Column equality, then by case-insensitive name, so unequal Column objects
     * sharing a name count as one. The List overload uses only the name test.
     */
    public boolean contains(Set<Column> set, Column column) {
        if (set.contains(column)) {
            return true;
        }
        return set.stream()
                .anyMatch(c -> StringUtils.equalsIgnoreCase(c.getColumnName(), column.getColumnName()));
    }

    public boolean contains(List<Column> set, Column column) {
        return set.stream()
                .anyMatch(c -> StringUtils.equalsIgnoreCase(c.getColumnName(), column.getColumnName()));
    }

    public boolean notContains(Set<Column> set, Column column) {
        return !contains(set, column);
    }

    public boolean notContains(List<Column> set, Column column) {
        return !contains(set, column);
    }
}
