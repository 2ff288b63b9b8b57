/*
 * Carries a cluster id and a collection on/off flag, which is false by default.
 */
package com.veldevel.ocp.perf.sql.param;

import lombok.Data;

@Data
public class ClusterCollectionSwitchParam {

    private Long clusterId;

    private boolean enableCollection;
}
