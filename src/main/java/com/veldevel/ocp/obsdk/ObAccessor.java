package com.veldevel.ocp.obsdk;

import com.veldevel.ocp.obsdk.operator.SqlTuningOperator;

/**
 * Access to one tenant's database.
 */
public interface ObAccessor {

    /**
     * Operator for tuning work such as reading a table's DDL.
     */
    SqlTuningOperator sqlTuning();
}
