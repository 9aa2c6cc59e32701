package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.obsdk.ObAccessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the connections to the tenants: every tenant is the local MariaDB server, reached
 * through the program's DataSource.
 */
@Component
public class ObAccessorFactoryImpl implements ObAccessorFactory {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public ObAccessor createObAccessor(Long tenantId) {
        // Column 2 of SHOW CREATE TABLE is the DDL text. A missing table makes the query throw.
        return () -> (dbName, tableName) -> jdbcTemplate.queryForObject(
                "SHOW CREATE TABLE " + quote(dbName) + "." + quote(tableName), (rs, i) -> rs.getString(2));
    }

    /**
     * Identifiers cannot be parameters, so they are quoted, with any backquote doubled.
     */
    public static String quote(String identifier) {
        // Example: a`b becomes `a``b`. A null identifier throws.
        return "`" + identifier.replace("`", "``") + "`";
    }
}
