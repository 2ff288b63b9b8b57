/*
 * Config of a collection pipeline that applies to all clusters, with the same batch, timeout,
 * interval and version columns as ObClusterCollectionConfigEntity.
 */
package com.veldevel.ocp.perf.sql.entity;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * Collection config of one pipeline (collectionName is its task name) for all clusters.
 */
@Data
public class ObGlobalCollectionConfigEntity {

    private Long id;

    private String collectionName;

    /**
     * Collection is switched on by an explicit flag here, where the cluster config uses a blank
     * disableCollectExpr instead.
     */
    private Boolean enableCollect;

    private Integer collectBatchCount;

    private Long collectQueryTimeoutUs;

    private Long collectElapsedThresholdUs;

    private Long minCollectIntervalUs;

    private Integer reportBatchCount;

    private Long reportIntervalUs;

    private Long reportQueryTimeoutUs;

    private String minObVersion;

    private String maxObVersion;

    private OffsetDateTime updateTime;
}
