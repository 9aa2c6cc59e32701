package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Data;

/**
 * One WHERE condition. A simple one (column op literals) has its column, operator and values
 * (numbers as Number); any other has operator OTHER and only the columns it names.
 */
@Data
@Builder
public class Condition {
    /**
     * IN and IS count as equality: each pins the column to listed values instead of a range.
     */
    private static final Set<Operator> EQUAL =
        EnumSet.of(Operator.COMP_EQ, Operator.COMP_NSEQ, Operator.IN, Operator.IS, Operator.IS_NOT);
    private static final Set<Operator> RANGE =
        EnumSet.of(Operator.COMP_LT, Operator.COMP_LE, Operator.COMP_GT, Operator.COMP_GE, Operator.BETWEEN);

    private Column column;
    private List<Column> columns;
    private Operator operator;
    private List<Object> values;

    /**
     * COMP_NE and OTHER are neither equality nor range conditions.
     */
    public boolean isEqualCondition() {
        return EQUAL.contains(operator);
    }

    public boolean isRangeCondition() {
        return RANGE.contains(operator);
    }
}
