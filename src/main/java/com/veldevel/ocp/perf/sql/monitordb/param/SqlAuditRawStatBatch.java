/*
 * Pairs a stat level with a list of SqlAuditRawStatEntity rows. Lombok adds accessors, a builder
 * and both constructors, and both fields stay null unless set.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Rows written together into the stat table of one level.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PUBLIC)
public class SqlAuditRawStatBatch {

    Integer level;

    List<SqlAuditRawStatEntity> entities;
}
