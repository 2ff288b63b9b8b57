/*
 * Builder-made per-cluster counts of slow and anomaly SQL, carrying both the cluster id and the
 * cluster name.
 */
package com.veldevel.ocp.perf.sql.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ObClusterStat {

    private Long clusterId;

    private String clusterName;

    private Long slowSqlCount;

    private Long anomalySqlCount;
}
