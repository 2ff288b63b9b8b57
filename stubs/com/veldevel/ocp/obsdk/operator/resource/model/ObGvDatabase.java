// Stand-in for a database row of a managed OB cluster (the real cluster cannot be had here).
package com.veldevel.ocp.obsdk.operator.resource.model;

import lombok.Data;

@Data
public class ObGvDatabase {
    private Long databaseId;
    private String databaseName;
}
