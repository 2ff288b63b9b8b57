package com.veldevel.ocp.perf.sql.entity;

import com.veldevel.ocp.common.util.StringUtils;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Collection config of one pipeline (collectionName is its task name) for one cluster. A blank
 * disableCollectExpr means collection is on; otherwise it names what is off ("ALL" or zones
 * joined with ";").
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterCollectionConfigEntity {

    private Long id;

    private Long obClusterId;

    private String obClusterName;

    private String collectionName;

    private Integer collectBatchCount;

    private Long collectQueryTimeoutUs;

    private Long collectElapsedThresholdUs;

    private Long minCollectIntervalUs;

    private Integer reportBatchCount;

    private Long reportIntervalUs;

    private Long reportQueryTimeoutUs;

    private String minObVersion;

    private String maxObVersion;

    private String disableCollectExpr;

    private OffsetDateTime updateTime;

    /**
     * True only when disableCollectExpr is blank. A zone list makes this false just as "ALL" does,
     * so per-zone state must be read from disableCollectExpr itself.
     */
    public boolean isEnableCollection() {
        return StringUtils.isBlank(disableCollectExpr);
    }
}
