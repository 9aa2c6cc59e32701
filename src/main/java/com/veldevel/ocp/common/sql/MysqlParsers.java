package com.veldevel.ocp.common.sql;

import com.veldevel.sqlparser.mysql.sql.OBLexer;
import com.veldevel.sqlparser.mysql.sql.OBParser;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;

public class MysqlParsers {

    /**
     * Parses one MySQL-mode statement up to the end of the text; a syntax error throws a
     * ParseCancellationException.
     */
    public static ParserRuleContext parseSqlForStmt(String text) {
        OBParser parser = new OBParser(new CommonTokenStream(new OBLexer(CharStreams.fromString(text))));
        // Listeners are removed so syntax errors are not printed. With the bail strategy the first
        // error aborts the parse instead of being recovered from.
        parser.removeErrorListeners();
        parser.setErrorHandler(new BailErrorStrategy());
        return parser.sql_stmt();
    }
}
