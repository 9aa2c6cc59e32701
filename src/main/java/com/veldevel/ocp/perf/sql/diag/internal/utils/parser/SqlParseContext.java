/*
 * Parses the SQL text once, at construction. ORACLE tenant mode uses the Oracle parser, and every
 * other mode, including null, uses the MySQL parser. Any exception from parsing is swallowed and
 * recorded only as parseFailed. rootStatement then stays null, so callers check the flag before
 * using the tree.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser;

import com.veldevel.ocp.common.sql.MysqlParsers;
import com.veldevel.ocp.common.sql.OracleParsers;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import lombok.Getter;
import lombok.ToString;

import org.antlr.v4.runtime.ParserRuleContext;

@Getter
@ToString
public class SqlParseContext {
    private final String sqlText;
    private final TenantMode tenantMode;

    private ParserRuleContext rootStatement;
    private boolean parseFailed;

    public SqlParseContext(String sqlText, TenantMode tenantMode) {
        this.sqlText = sqlText;
        this.tenantMode = tenantMode;
        try {
            if (TenantMode.ORACLE.equals(tenantMode)) {
                rootStatement = OracleParsers.parseSqlForStmt(sqlText);
            } else {
                rootStatement = MysqlParsers.parseSqlForStmt(sqlText);
            }
        } catch (Exception e) {
            this.parseFailed = true;
        }
    }
}
