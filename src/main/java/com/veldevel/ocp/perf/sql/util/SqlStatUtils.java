package com.veldevel.ocp.perf.sql.util;

import com.veldevel.ocp.common.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

public class SqlStatUtils {

    private static final long SYS_DB_ID = 201001L;

    /**
     * total / count rounded to two decimals, half up; 0 when count is 0.
     */
    public static double avg2(double total, double count) {
        if (count == 0) {
            return 0;
        }
        // BigDecimal.valueOf uses the double's shortest decimal form, so 1 / 3 gives 0.33 and
        // 2.345 / 1 gives 2.35.
        return BigDecimal.valueOf(total).divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * Id of the tenant's system database; lower ids are not user databases. From major version 4
     * on, ids are per tenant and the system database is 201001; before 4, an id carries the tenant
     * id in its high bits: (obTenantId << 40) | 201001. A null or blank version counts as 4 or later.
     */
    public static long getSysDbId(String obVersion, Long obTenantId) {
        // Only the leading digits count: "3.2.4" and "3" both give 3. A version that does not
        // start with a digit makes parseInt throw.
        if (StringUtils.isBlank(obVersion) || Integer.parseInt(obVersion.trim().split("\\D", 2)[0]) >= 4) {
            return SYS_DB_ID;
        }
        // Example: tenant 1 before version 4 gives 1,099,511,627,776 | 201,001 =
        // 1,099,511,828,777. A null obTenantId throws on unboxing.
        return (obTenantId << 40) | SYS_DB_ID;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class PerfSqlStatTable {
        private String dbName;
        private String tableName;
    }
}
