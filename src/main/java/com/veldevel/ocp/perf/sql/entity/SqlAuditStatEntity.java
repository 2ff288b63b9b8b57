/*
 * Rolled-up stat row: it adds nothing to SqlAuditStatBaseEntity except its own type, and its level
 * picks the table.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class SqlAuditStatEntity extends SqlAuditStatBaseEntity {
}
