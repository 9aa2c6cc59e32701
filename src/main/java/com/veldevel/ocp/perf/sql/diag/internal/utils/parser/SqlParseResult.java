/*
 * Outcome for one SQL text; statementParseResults stays unset whenever parseFailed is true.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SqlParseResult {
    boolean parseFailed;
    List<SqlStatementParseResult> statementParseResults;
}
