/*
 * The SQL mode a tenant runs in: MySQL or Oracle.
 */
package com.veldevel.ocp.core.constant.ob.tenant;

public enum TenantMode {
    MYSQL,
    ORACLE
}
