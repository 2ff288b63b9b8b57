/*
 * Run states an OB cluster row can hold: running or stopped.
 */
package com.veldevel.ocp.core.constant.ob.cluster;

public enum ObClusterStatus {
    RUNNING,
    STOPPED
}
