/*
 * Base class that stores the AdviceType each advisor passes to its constructor, readable through a
 * Lombok-generated getter.
 */
package com.veldevel.ocp.perf.sql.diag.internal.advisor;

import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;

import lombok.Getter;

public abstract class AbstractSqlTuningAdvisor implements SqlTuningAdvisor {

    @Getter
    public AdviceType type;

    public AbstractSqlTuningAdvisor(AdviceType type) {
        this.type = type;
    }
}
