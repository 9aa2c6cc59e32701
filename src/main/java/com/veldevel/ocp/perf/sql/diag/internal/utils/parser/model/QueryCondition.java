/*
 * Splits a list of conditions into equality, range and other buckets, keeping the original list
 * alongside. Condition's own isEqualCondition and isRangeCondition drive the first split. Only the
 * one-argument constructor fills the buckets; the no-args and all-args constructors and the
 * setters leave them as given.
 */
package com.veldevel.ocp.perf.sql.diag.internal.utils.parser.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class QueryCondition {
    List<Condition> conditions;
    List<Condition> equalConditions;
    List<Condition> rangeConditions;
    List<Condition> otherConditions;

    /**
     * Each condition lands in exactly one bucket, in input order. An empty list gives three empty
     * buckets.
     */
    public QueryCondition(List<Condition> conditions) {
        this.conditions = conditions;
        equalConditions = new ArrayList<>();
        rangeConditions = new ArrayList<>();
        otherConditions = new ArrayList<>();
        conditions.forEach(condition -> {
            if (condition.isEqualCondition()) {
                // An IS NOT equality is placed by the other conditions on its column. If any range
                // condition shares the column, it goes to range; otherwise, if a non-IS-NOT
                // equality shares it, it goes to equal; otherwise it goes to other.
                if (Operator.IS_NOT.equals(condition.getOperator())) {
                    boolean hasRangeCondition = conditions.stream()
                        .anyMatch(c -> c.isRangeCondition() && c.getColumn().equals(condition.getColumn()));
                    if (hasRangeCondition) {
                        rangeConditions.add(condition);
                    } else {
                        boolean hasOtherEqualCondition = conditions.stream()
                            .anyMatch(c -> c.isEqualCondition() && c.getColumn().equals(condition.getColumn())
                                && !Operator.IS_NOT.equals(c.getOperator()));
                        if (hasOtherEqualCondition) {
                            equalConditions.add(condition);
                        } else {
                            otherConditions.add(condition);
                        }
                    }
                } else {
                    equalConditions.add(condition);
                }
            } else if (condition.isRangeCondition()) {
                rangeConditions.add(condition);
            } else {
                otherConditions.add(condition);
            }
        });
    }
}
