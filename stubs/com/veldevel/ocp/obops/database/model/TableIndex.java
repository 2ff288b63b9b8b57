// Stand-in for a table index of a managed OB cluster (the real cluster cannot be had here).
package com.veldevel.ocp.obops.database.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TableIndex {
    private String indexName;
    private List<String> columnNames;
    private Boolean unique;
}
