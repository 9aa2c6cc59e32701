/*
 * Mutable Lombok @Data holder of SQL diagnose scheduling settings, each preset to a default and
 * marked @NonNull so the generated setters reject null.
 */
package com.veldevel.ocp.perf.sql.diag.internal.config;

import lombok.Data;
import lombok.NonNull;

@Data
public class SqlDiagnoseServiceConfig {

    @NonNull
    private Boolean enabled = true;

    @NonNull
    private Integer schedulePeriodMin = 5;

    /**
     * 单次 sql diagnose 任务，默认诊断时长
     */
    @NonNull
    private Long diagPeriodSec = 300L;

    @NonNull
    private Long diagOffsetSec = 60L;

    /**
     * 单次 sql diagnose 任务，最大诊断时长
     */
    @NonNull
    private Long maxDiagPeriodSec = 1800L;

}
