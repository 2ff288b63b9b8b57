/*
 * Tenant view value. The generated all-args constructor takes the fields in their declared order.
 */
package com.veldevel.ocp.obops.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Tenant {

    private Long id;

    private String name;

    private Long obTenantId;

    private Long clusterId;
}
