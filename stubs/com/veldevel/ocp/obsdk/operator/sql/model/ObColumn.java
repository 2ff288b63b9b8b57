// Stand-in for a table column of a managed OB cluster (the real cluster cannot be had here).
package com.veldevel.ocp.obsdk.operator.sql.model;

import lombok.Data;

@Data
public class ObColumn {
    private String columnName;
    private String dataType;
}
