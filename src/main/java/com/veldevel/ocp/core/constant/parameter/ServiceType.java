package com.veldevel.ocp.core.constant.parameter;

/**
 * Kind of service a host agent config change belongs to.
 */
public enum ServiceType {
    /**
     * Stored by name in the change history's service_type column.
     */
    OBCLUSTER
}
