/*
 * Settings for one cluster's collection, created through Lombok's builder, with accessors, equals
 * and hashCode from @Data.
 */
package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ClusterCollectionConfig {

    private Long obClusterId;

    private String obClusterName;

    private String collectionName;

    /**
     * Batch counts are Integer and the time values are Long, so any of them may be null when the
     * builder leaves them unset.
     */
    private Integer collectBatchCount;

    private Long collectQueryTimeoutUs;

    private Long collectElapsedThresholdUs;

    private Long minCollectIntervalUs;

    private Integer reportBatchCount;

    private Long reportIntervalUs;

    private Long reportQueryTimeoutUs;

    /**
     * The version bound and the disable expression are plain strings, and nothing in this class
     * parses or checks them.
     */
    private String maxObVersion;

    private String disableCollectExpr;

    private OffsetDateTime updateTime;
}
