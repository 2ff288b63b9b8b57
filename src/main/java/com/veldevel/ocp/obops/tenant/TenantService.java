/*
 * Maps every tenant row from the tenant DAO, across all clusters, to a Tenant value with id, name,
 * OB tenant id and cluster id.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obops.tenant.model.Tenant;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TenantService {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    public List<Tenant> listAllTenant() {
        // The argument order must follow Tenant's declared fields: id, name, obTenantId,
        // clusterId.
        return tenantDaoManager.listAllTenant().stream()
                .map(t -> new Tenant(t.getId(), t.getName(), t.getObTenantId(), t.getClusterId()))
                .collect(Collectors.toList());
    }
}
