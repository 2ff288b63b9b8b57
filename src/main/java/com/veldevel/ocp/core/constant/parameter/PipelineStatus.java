package com.veldevel.ocp.core.constant.parameter;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Status of a host agent collect pipeline, as stored in its config value.
 */
@Getter
@AllArgsConstructor
public enum PipelineStatus {
    ACTIVE("active"),
    INACTIVE("inactive");

    /**
     * Lower-case value as written in the config, e.g. "active".
     */
    private final String status;
}
