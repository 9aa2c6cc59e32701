/*
 * Schema row of a table; it declares no fields.
 */
package com.veldevel.ocp.perf.sql.diag.entity;

import lombok.Data;

@Data
public class ObTableSchemaEntity {
}
