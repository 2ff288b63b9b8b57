/*
 * Holds a list of per-cluster collection settings, which is null until set, with accessors from
 * @Data.
 */
package com.veldevel.ocp.perf.sql.model;

import java.util.List;

import lombok.Data;

@Data
public class ObStatCollectionConfigs {

    private List<ClusterCollectionConfig> clusterCollectionConfigList;
}
