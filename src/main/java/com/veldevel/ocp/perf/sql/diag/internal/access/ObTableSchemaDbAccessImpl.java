/*
 * Supplies table schema details for SQL diagnosis. The create-table DDL is read live from the
 * tenant, through an accessor that ObAccessorFactory builds from the tenant id and whose
 * SQL-tuning operations look the table up by database and table name.
 */
package com.veldevel.ocp.perf.sql.diag.internal.access;

import com.veldevel.ocp.obsdk.operator.resource.model.ObIndex;
import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;
import com.veldevel.ocp.perf.sql.diag.access.ObTableSchemaAccess;
import com.veldevel.ocp.perf.sql.diag.entity.ObTableSchemaEntity;
import com.veldevel.ocp.perf.sql.diag.entity.ObTableStatisticsEntity;
import com.veldevel.ocp.perf.sql.diag.param.QueryTableSchemaParam;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObTableSchemaDbAccessImpl implements ObTableSchemaAccess {

    @Autowired
    private ObAccessorFactory accessorFactory;

    @Override
    public void deleteAll() {
    }

    @Override
    public ObTableSchemaEntity queryObTableSchema(QueryTableSchemaParam param) {
        return null;
    }

    @Override
    public String queryCreateTableDDL(QueryTableSchemaParam param) {
        // A new accessor is requested on each call, keyed only by param.tenantId; databaseName and
        // tableName pick the table within that tenant.
        return accessorFactory.createObAccessor(param.tenantId).sqlTuning()
                .getCreateTableDDL(param.databaseName, param.tableName);
    }

    @Override
    public List<ObColumn> queryTableColumns(QueryTableSchemaParam param) {
        return Collections.emptyList();
    }

    @Override
    public List<ObIndex> queryTableIndexes(QueryTableSchemaParam param) {
        return Collections.emptyList();
    }

    @Override
    public ObTableStatisticsEntity queryObTableStatistics(QueryTableSchemaParam param) {
        return null;
    }
}
