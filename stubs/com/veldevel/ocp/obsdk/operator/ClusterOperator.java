// Stand-in for the operator of a managed OB cluster (the real cluster cannot be had here).
// The SQL performance module names it in an unused builder method and calls nothing on it.
package com.veldevel.ocp.obsdk.operator;

public class ClusterOperator {
}
