/*
 * Supplies tuning context: it looks up a tenant entity through the repository and builds a table's
 * schema from information_schema through JdbcTemplate. getTableSchema first reads the columns in
 * ordinal order. It then runs one aggregate query per numeric column for its minimum, maximum and
 * distinct count. Last, it reads the index rows and gathers them into one TableIndex per index
 * name.
 */
package com.veldevel.ocp.perf.sql.internal;

import static com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactoryImpl.quote;

import com.veldevel.ocp.core.metadb.repo.ob.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.obsdk.operator.resource.model.IndexType;
import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;
import com.veldevel.ocp.obsdk.operator.sql.model.ObDataType;
import com.veldevel.ocp.perf.sql.SqlStatContextService;
import com.veldevel.ocp.perf.sql.model.TableSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The tenant's tables are read through the program's DataSource, the local MariaDB standing in for
 * the tenant. Names in a schema are upper case, as IndexCreationAdvisor looks them up.
 */
@Service
public class SqlStatContextServiceImpl implements SqlStatContextService {

    @Autowired
    private ObTenantRepository tenantRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public ObTenantEntity getObTenantEntity(Long obClusterId, String clusterName, Long obTenantId) {
        return tenantRepository.findByObTenantId(obClusterId, clusterName, obTenantId);
    }

    /**
     * The database and table match case-insensitively; null when the table is not there.
     */
    @Override
    public TableSchema getTableSchema(Long clusterId, Long tenantId, String dbName, String tableName) {
        // Each row is one column, held as four strings: schema, table, column name and column
        // type. UPPER on both sides makes the match case-insensitive, so orders, ORDERS and Orders
        // find the same table.
        List<String[]> rows = jdbcTemplate.query("SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, COLUMN_TYPE"
                + " FROM information_schema.COLUMNS WHERE UPPER(TABLE_SCHEMA) = UPPER(?)"
                + " AND UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION",
                (rs, i) -> new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)},
                dbName, tableName);
        // Having no column rows means there is no such table, and the caller gets null instead of
        // an empty schema.
        if (rows.isEmpty()) {
            return null;
        }
        // The schema and table names keep the case stored in the catalog, because the later
        // queries compare them exactly rather than upper-cased.
        String schema = rows.get(0)[0];
        String table = rows.get(0)[1];
        List<ObColumn> columns = new ArrayList<>();
        for (String[] row : rows) {
            // The column name is upper-cased for lookups, while the raw COLUMN_TYPE text is handed
            // to ObDataType.
            ObColumn column = ObColumn.builder().name(row[2].toUpperCase()).dataType(new ObDataType(row[3])).build();
            // Only numeric columns get minimum, maximum and distinct counts, at the cost of one
            // full-table aggregate query per numeric column.
            if (column.getDataType().isNumeric()) {
                // The catalog's own spelling of the column name is quoted, since identifiers
                // cannot be bound as parameters.
                String c = quote(row[2]);
                jdbcTemplate.query("SELECT MIN(" + c + "), MAX(" + c + "), COUNT(DISTINCT " + c + ") FROM "
                        + quote(schema) + "." + quote(table), rs -> {
                            // The aggregate query returns a single row. The minimum and maximum
                            // are kept as strings and are null on an empty table, where the
                            // distinct count is 0.
                            column.setMinValue(rs.getString(1));
                            column.setMaxValue(rs.getString(2));
                            column.setNdvCount(rs.getLong(3));
                        });
            }
            columns.add(column);
        }
        // Keyed by the catalog's index name, the LinkedHashMap keeps indexes in the query's
        // INDEX_NAME order and joins the rows that belong to one index.
        Map<String, TableIndex> indexes = new LinkedHashMap<>();
        // The query returns one row per index column. Ordering by SEQ_IN_INDEX within each index
        // appends the columns in key order, so an index on (a, b) yields row a, then row b, and
        // columnNames [A, B].
        jdbcTemplate.query("SELECT INDEX_NAME, NON_UNIQUE, COLUMN_NAME FROM information_schema.STATISTICS"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY INDEX_NAME, SEQ_IN_INDEX", rs -> {
                    // PRIMARY is tested first because a primary key is also unique. A NON_UNIQUE
                    // value of 1 reads as true and gives NORMAL.
                    String name = rs.getString(1);
                    // MariaDB keeps a unique index within each partition.
                    IndexType type = "PRIMARY".equals(name) ? IndexType.PRIMARY
                            : rs.getBoolean(2) ? IndexType.NORMAL : IndexType.UNIQUE_LOCAL;
                    // The column name is upper-cased to match the names in the columns list.
                    String column = rs.getString(3).toUpperCase();
                    // The first row of an index builds its TableIndex, with that row's type and
                    // upper-cased names. Later rows of the same index only add their column.
                    indexes.computeIfAbsent(name, n -> TableIndex.builder().tableName(table.toUpperCase())
                            .indexName(n.toUpperCase()).indexType(type).columnNames(new ArrayList<>()).build())
                            .getColumnNames().add(column);
                }, schema, table);
        // The returned schema carries upper-cased database and table names, matching the
        // upper-cased column and index names above.
        return TableSchema.builder().dbName(schema.toUpperCase()).tableName(table.toUpperCase()).columns(columns)
                .indexes(new ArrayList<>(indexes.values())).build();
    }
}
