/*
 * Columns and indexes of one table in a named database.
 */
package com.veldevel.ocp.perf.sql.model;

import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The all-arguments constructor takes dbName, tableName, columns and indexes in field order, so
 * reordering the fields reorders its parameters.
 */
@Data
@AllArgsConstructor
public class TableSchema {

    private String dbName;

    private String tableName;

    private List<ObColumn> columns;

    private List<TableIndex> indexes;
}
